/*
 * Links the three XML-reading interfaces through a chain of default methods. readFromXml calls
 * parseFromXml, which calls parseXml, then parse, then readXml, and readXml skips the whole
 * element. A model overrides whichever link it likes, and calls that enter the chain above that
 * link run down until they reach the override. For example, Category overrides parse: readFromXml
 * goes to parseFromXml, then parseXml, then Category.parse, and readXml is never reached. A model
 * that overrides nothing still leaves the parser past the element's end tag.
 */
package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A parcelable model that is read from a service's XML.
 * <p>
 * The XML reader is known under five names: readFromXml, parseFromXml, parseXml, parse and
 * readXml. A model implements one of them; the others forward to it, and the parsers call readFromXml.
 */
public interface IParcelable extends Parcelable, XmlParsable, IXmlParsable
{
    @Override
    default void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Each default passes the same parser and tag name to the next link, so the element's name
        // stays the same all the way down.
        parseFromXml(xpp, endTag);
    }

    /**
     * Reads the element's children up to its end tag.
     * @param xpp The parser, on the element's start tag.
     * @param parentTag The element's name.
     */
    default void parseFromXml(XmlPullParser xpp, String parentTag) throws XmlPullParserException, IOException {
        parseXml(xpp, parentTag);
    }

    @Override
    default void parseXml(XmlPullParser xpp, String tagName) throws XmlPullParserException, IOException {
        parse(xpp, tagName);
    }

    /**
     * Reads the element's children up to its end tag.
     * @param xpp The parser, on the element's start tag.
     * @param finalTag The element's name.
     */
    default void parse(XmlPullParser xpp, String finalTag) throws XmlPullParserException, IOException {
        readXml(xpp, finalTag);
    }

    /**
     * Reads the element's children up to its end tag. A model that reads none of them skips the
     * element.
     * @param xpp The parser, on the element's start tag.
     * @param endTagName The element's name.
     */
    default void readXml(XmlPullParser xpp, String endTagName) throws XmlPullParserException, IOException {
        // The end of the chain: with nothing overridden, skipping keeps the parser in step for the
        // elements that follow.
        XmlUtils.skipElement(xpp, endTagName);
    }
}
