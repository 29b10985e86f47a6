package epic.mychart.android.library.custominterfaces;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An object that fills itself from the XML element the parser stands on.
 */
public interface XmlParsable
{
    /**
     * Reads the element's children up to its end tag.
     * @param xpp The parser, on the element's start tag.
     * @param endTag The element's name.
     */
    void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException;
}
