package epic.mychart.android.library.custominterfaces;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An object that fills itself from the XML element the parser stands on.
 */
public interface IXmlParsable
{
    /**
     * Reads the element's children up to its end tag.
     * @param xpp The parser, on the element's start tag.
     * @param tagName The element's name.
     */
    void parseXml(XmlPullParser xpp, String tagName) throws XmlPullParserException, IOException;
}
