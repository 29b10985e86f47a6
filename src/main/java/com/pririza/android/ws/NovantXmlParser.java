package com.pririza.android.ws;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for feed parsers. Subclasses supply readEntry for one record element, and parse and
 * readNovantFeed handle the stream and the novant root.
 */
public abstract class NovantXmlParser<T> {

    // We don't use namespaces
    protected static final String ns = null;

    public static final String TAG = "com.pririza.android.ws.NovantXmlParser";

    /**
     * The parser must be on a start tag named tagName and is left on that element's end tag. Text
     * is unescaped again after the parser's own entity decoding, so "&amp;lt;" in the XML comes
     * back as "<".
     */
    public static String readText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        /*
         * If parser is on the start tag, the text node must be immediately following, then the end tag. An empty
         * element yields an empty string.
         */
        String result = "";
        // With ns null, require checks only the event type and the tag name, not the namespace.
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        if (parser.next() == XmlPullParser.TEXT) {
            result = unescapeXML(parser.getText());
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, tagName);
        return result;
    }

    /**
     * Convert XML entities in entity-encoded free-form text, back to its original form.
     *
     * This unescapes decimal numeric character references and builtin XML entities (&lt;, &gt;, etc.); unknown
     * entities are left as they are.
     *
     * @param aStr
     *            an input String of entity-encoded XML free-form text.
     * @return the text unescaped to its original form
     */
    public static String unescapeXML(final String aStr) {
        /* REMOVE ESCAPED FORWARD SLASHES */
        String preparedStr = aStr.replace("&amp;#x2F;", "/");

        // Unescape decimal char refs and builtin XML entities
        Pattern p = Pattern.compile("&(#?)([^;]+);");
        StringBuffer buf = new StringBuffer(preparedStr.length());
        Matcher m = p.matcher(preparedStr);
        Map<String, String> xmlEntities = null;
        // This is a single pass, so "&amp;lt;" in aStr becomes "&lt;", not "<". That is why the
        // escaped slash is replaced beforehand rather than left as "&#x2F;".
        while (m.find()) {
            String rep;
            String g2 = m.group(2);
            String g1 = m.group(1);
            // Group 1 is "#" for numeric references, which are read as decimal only: "&#65;" gives
            // "A".
            if (g1 != null && g1.length() > 0) {
                rep = Character.toString((char) Integer.parseInt(g2));
            } else {
                // The entity map is built only when a named entity is found, and at most once per
                // call.
                if (xmlEntities == null) {
                    xmlEntities = buildBuiltinXMLEntityMap();
                }
                rep = xmlEntities.get(g2);
                if (rep == null)
                    rep = '&' + g2 + ';';
            }
            // quoteReplacement keeps "$" and "\" literal; "&#36;" yields "$" instead of being
            // taken as a group reference.
            m.appendReplacement(buf, Matcher.quoteReplacement(rep));
        }

        m.appendTail(buf);
        return buf.toString();
    }

    private static Map<String, String> buildBuiltinXMLEntityMap() {
        Map<String, String> map = new HashMap<String, String>(10);
        map.put("lt", "<");
        map.put("gt", ">");
        map.put("amp", "&");
        map.put("apos", "'");
        map.put("quot", "\"");
        return map;
    }

    /**
     * The parser must be on a start tag, otherwise this throws IllegalStateException. It ends on
     * the matching end tag. For <a><b/></a>, depth goes 1, then 2 at <b>, 1 at </b>, and 0 at
     * </a>.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            default:
                break;
            }
        }
    }

    /**
     * prefix names the wrapper element, and every child must be a text-only element named name.
     * Text between children is ignored, and an empty wrapper gives an empty list.
     */
    public ArrayList<String> readStringArray(XmlPullParser parser, String prefix, String name) throws IOException,
            XmlPullParserException {
        ArrayList<String> list = new ArrayList<String>();
        parser.require(XmlPullParser.START_TAG, ns, prefix);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            list.add(readText(parser, name));
        }
        parser.require(XmlPullParser.END_TAG, ns, prefix);
        return list;
    }

    // Sets up the pull parser on the stream and reads the feed, closing the stream afterwards.
    public ArrayList<T> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            // A null encoding lets the parser detect it. next() moves from START_DOCUMENT to the
            // root, which readNovantFeed requires to be novant. The finally block closes the
            // stream even when parsing throws.
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.next();
            return readNovantFeed(parser);
        } finally {
            in.close();
        }
    }

    // Parses the contents of a single record element.
    protected abstract T readEntry(XmlPullParser parser) throws XmlPullParserException, IOException;

    /**
     * The root must be novant. Each direct record child becomes one entry, and readEntry must
     * return on that record's end tag. Any other child is skipped with its subtree.
     */
    public ArrayList<T> readNovantFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<T> results = new ArrayList<T>();
        parser.require(XmlPullParser.START_TAG, ns, "novant");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("record")) {
                results.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }

        return results;
    }
}
