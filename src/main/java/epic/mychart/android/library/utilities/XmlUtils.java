/*
 * Turns service XML into model objects and strings using a namespace-aware pull parser, and builds
 * small XML strings by concatenation. The loop helpers share one convention: the caller passes the
 * current event, the helper advances with next(), and isInElement stops at the matching end tag or
 * the end of the document. Readers therefore leave the parser on their element's end tag. Object
 * readers create instances by reflection and let each one read itself through XmlParsable or
 * IXmlParsable. readPaged is the shared engine that splits a list into items and text-only
 * metadata. The string-level parsers log and swallow parse errors, returning null or an empty
 * result, while parseList and the loop helpers throw to their caller.
 */
package epic.mychart.android.library.utilities;

import android.util.Xml;

import epic.mychart.android.library.custominterfaces.IXmlParsable;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ParcelablePagedResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;

/**
 * Reads the services' XML replies with an XmlPullParser and writes small XML fragments.
 * <p>
 * A model reader is called with the parser on its element's start tag and reads events until the
 * end tag of that element: {@code int e = xpp.next(); while (XmlUtils.isInElement(xpp, e, tag)) {...; e = xpp.next();}}.
 * {@link #readChildren} runs that loop for a reader of child elements.
 */
public final class XmlUtils
{
    private XmlUtils() {
    }

    /**
     * A list of items read from a list element.
     * @param <T> The item type.
     */
    public static class ListWrapper<T> extends ParcelablePagedResult<T>
    {
        public ListWrapper() {
            // parseList fills this through the same readPaged path as a plain PagedResult, so a
            // ListWrapper carries metadata as well as items.
            super(0);
        }
    }

    //region Parser loop helpers

    /**
     * @return The local name of the element the parser stands on, without a namespace prefix.
     */
    public static String getTagName(XmlPullParser xpp) {
        // getName is null on events other than tags. Returning "" lets callers that compare names
        // simply see no match.
        String name = xpp.getName();
        if (name == null) {
            return "";
        }
        // Strips everything up to the first colon, so "a:Item" gives "Item" even when the parser
        // did not already remove the prefix.
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * Same as {@link #getTagName(XmlPullParser)}.
     */
    public static String readTagName(XmlPullParser xpp) {
        return getTagName(xpp);
    }

    /**
     * @param xpp The parser.
     * @param eventType The current event.
     * @param endTag The name of the element being read.
     * @return True while the event is inside the element: neither its end tag nor the end of the
     * document. Names are compared without case.
     */
    public static boolean isInElement(XmlPullParser xpp, int eventType, String endTag) {
        // Stopping at END_DOCUMENT keeps a truncated reply from running a next() loop past the
        // document's end.
        if (eventType == XmlPullParser.END_DOCUMENT) {
            return false;
        }
        // Only an end tag with the same local name ends the element, so end tags of children do
        // not stop the loop. When reading Items, the loop ends at </Items>, not at </Item>.
        return !(eventType == XmlPullParser.END_TAG && getTagName(xpp).equalsIgnoreCase(endTag));
    }

    /** Same as {@link #isInElement(XmlPullParser, int, String)}. */
    public static boolean isInsideElement(XmlPullParser xpp, int eventType, String endTag) {
        return isInElement(xpp, eventType, endTag);
    }

    /** Same as {@link #isInElement(XmlPullParser, int, String)}. */
    public static boolean isNotEndTag(XmlPullParser xpp, int eventType, String endTag) {
        return isInElement(xpp, eventType, endTag);
    }

    /** Same as {@link #isInElement(XmlPullParser, int, String)}. */
    public static boolean hasMoreInTag(XmlPullParser xpp, int eventType, String endTag) {
        return isInElement(xpp, eventType, endTag);
    }

    /** Same as {@link #isInElement(XmlPullParser, int, String)}. */
    public static boolean isInSection(XmlPullParser xpp, int eventType, String endTag) {
        return isInElement(xpp, eventType, endTag);
    }

    /** Same as {@link #isInElement(XmlPullParser, int, String)}. */
    public static boolean isBeforeEndTag(XmlPullParser xpp, int eventType, String endTag) {
        return isInElement(xpp, eventType, endTag);
    }

    /** Same as {@link #isInElement(XmlPullParser, int, String)}. */
    public static boolean continueParsing(XmlPullParser xpp, int eventType, String endTag) {
        return isInElement(xpp, eventType, endTag);
    }

    /** Same as {@link #isInElement(XmlPullParser, int, String)}. */
    public static boolean shouldContinueParsing(XmlPullParser xpp, int eventType, String endTag) {
        return isInElement(xpp, eventType, endTag);
    }

    /**
     * @return True if the parser stands on an empty element such as {@code <Tag/>}.
     */
    public static boolean isEmptyElement(XmlPullParser xpp) {
        // isEmptyElementTag is only defined on a start tag, so the event type is checked first. A
        // parser error here counts as not empty.
        try {
            return xpp.getEventType() == XmlPullParser.START_TAG && xpp.isEmptyElementTag();
        } catch (XmlPullParserException e) {
            return false;
        }
    }

    /**
     * Moves the parser from an element's start tag to its end tag, passing over its children.
     * @param xpp The parser, on the element's start tag.
     * @param tagName The element's name.
     */
    public static void skipElement(XmlPullParser xpp, String tagName) throws XmlPullParserException, IOException {
        // Counts open elements, starting with the current one. Each child start adds one and each
        // end tag subtracts one, so the loop stops on the element's own end tag. For <a><b/></a>:
        // b's start gives 2, b's end gives 1, and a's end gives 0.
        int depth = 1;
        int eventType = xpp.getEventType();
        // If the parser is not on a start tag, there is no element to skip, and the parser is left
        // where it is.
        if (eventType != XmlPullParser.START_TAG) {
            return;
        }
        while (depth > 0) {
            eventType = xpp.next();
            // A document that ends early leaves the parser at END_DOCUMENT instead of looping.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Adds the text of each child of a list element to a collection.
     * @param xpp The parser, on the list's start tag.
     * @param eventType The current event.
     * @param strings The collection to add to.
     * @param tag The list element's name.
     * @return The last event read: the list's end tag.
     */
    public static int readStringList(XmlPullParser xpp, int eventType, Collection<String> strings, String tag)
            throws XmlPullParserException, IOException {
        // For <Tag/> the pull parser still reports an end tag, so one next() lands on it. That
        // keeps the return value the list's end tag, as documented.
        if (isEmptyElement(xpp)) {
            return xpp.next();
        }
        eventType = xpp.next();
        while (isInElement(xpp, eventType, tag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // nextText reads a child that holds only text and leaves the parser on that
                // child's end tag. The following next() then moves on to the next sibling.
                strings.add(xpp.nextText());
            }
            eventType = xpp.next();
        }
        return eventType;
    }

    /**
     * Reads one child element of the element that {@link #readChildren} reads.
     */
    public interface ChildReader {
        /**
         * @param name The child's local name in lower case; the parser stands on its start tag.
         */
        void readChild(String name) throws XmlPullParserException, IOException;
    }

    /**
     * Hands the start tag of each element inside an element to the reader, up to the element's end
     * tag. The reader reads the children it knows (nextText, a nested reader) and leaves the others.
     * @param xpp The parser, on the element's start tag.
     * @param endTag The element's name.
     * @param reader Reads a child.
     */
    public static void readChildren(XmlPullParser xpp, String endTag, ChildReader reader)
            throws XmlPullParserException, IOException {
        // Starts after the element's own start tag, so that tag is never handed to the reader.
        int eventType = xpp.next();
        while (isInElement(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Names are lowercased so readers can switch on lower-case constants. Children the
                // reader ignores are not skipped, so their own nested start tags also reach the
                // reader.
                reader.readChild(TextUtil.toLowerSafe(getTagName(xpp)));
            }
            eventType = xpp.next();
        }
    }

    /** Same as {@link #readStringList(XmlPullParser, int, Collection, String)}. */
    public static int readStringSet(XmlPullParser xpp, int eventType, Collection<String> strings, String tag)
            throws XmlPullParserException, IOException {
        return readStringList(xpp, eventType, strings, tag);
    }

    /** Same as {@link #readStringList(XmlPullParser, int, Collection, String)}. */
    public static int parseStringList(XmlPullParser xpp, int eventType, Collection<String> strings, String tag)
            throws XmlPullParserException, IOException {
        return readStringList(xpp, eventType, strings, tag);
    }

    //endregion

    //region Object readers

    /**
     * @param xml An XML document.
     * @return A namespace-aware parser on the start of the document.
     */
    public static XmlPullParser createParser(String xml) {
        // Namespace processing makes getName return local names, so prefixes do not affect tag
        // matching.
        XmlPullParser xpp = Xml.newPullParser();
        try {
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // Null becomes an empty document, so a null reply still yields a parser instead of
            // failing here.
            xpp.setInput(new StringReader(xml == null ? "" : xml));
        } catch (XmlPullParserException e) {
            // A setup failure is only logged, and the parser is still returned to the caller.
            Logger.getInstance().logError("createParser: " + e);
        }
        return xpp;
    }

    /**
     * Lets an object read the element the parser stands on.
     * @return The object.
     */
    public static <T> T readObject(T object, XmlPullParser xpp, String tagName) throws XmlPullParserException, IOException {
        // XmlParsable is tested first, so a class that implements both interfaces reads through
        // readFromXml.
        if (object instanceof XmlParsable) {
            ((XmlParsable) object).readFromXml(xpp, tagName);
        } else if (object instanceof IXmlParsable) {
            ((IXmlParsable) object).parseXml(xpp, tagName);
        } else {
            // Thrown as a parse error so that the callers' XmlPullParserException handling also
            // covers a class that cannot read itself.
            throw new XmlPullParserException(object.getClass().getName() + " cannot read XML");
        }
        return object;
    }

    private static <T> T newInstance(Class<T> clazz) throws XmlPullParserException {
        try {
            // Requires an accessible no-argument constructor. Reflection failures become
            // XmlPullParserException, so parse and readPaged handle them in the same catch.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new XmlPullParserException("Cannot create " + clazz.getName() + ": " + e);
        }
    }

    /**
     * Reads the first element with the given name from a document into a new object.
     * @param xml The document.
     * @param rootTag The element's name, compared without case; null for the document's root.
     * @param clazz The object's class: it has a no-argument constructor and reads XML.
     * @return The object, or null if the element is missing or the XML is malformed.
     */
    public static <T> T parse(String xml, String rootTag, Class<T> clazz) {
        try {
            XmlPullParser xpp = createParser(xml);
            int eventType = xpp.getEventType();
            // Walks every event until the first matching start tag. With rootTag null, that is the
            // document's first element.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && (rootTag == null || getTagName(xpp).equalsIgnoreCase(rootTag))) {
                    T object = newInstance(clazz);
                    // The object receives the tag's actual local name, which may differ in case
                    // from rootTag.
                    readObject(object, xpp, getTagName(xpp));
                    return object;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // Any read failure, including a class without a usable constructor, results in a
            // logged null.
            Logger.getInstance().logError("parse " + rootTag + ": " + e);
        }
        return null;
    }

    /** Same as {@link #parse(String, String, Class)}. */
    public static <T> T parseObject(String xml, String rootTag, Class<T> clazz) {
        return parse(xml, rootTag, clazz);
    }

    /** Same as {@link #parse(String, String, Class)}. */
    public static <T> T parseXml(String xml, String rootTag, Class<T> clazz) {
        return parse(xml, rootTag, clazz);
    }

    /** Same as {@link #parse(String, String, Class)}. */
    public static <T> T parseElement(String xml, String rootTag, Class<T> clazz) {
        return parse(xml, rootTag, clazz);
    }

    /** Same as {@link #parse(String, String, Class)}. */
    public static <T> T deserializeObject(String xml, String rootTag, Class<T> clazz) {
        return parse(xml, rootTag, clazz);
    }

    /**
     * Reads items and metadata until the end tag of endTag (or the end of the document when endTag
     * is null). Each element named itemTag becomes an item; every other element that holds only
     * text becomes a metadata entry.
     */
    private static <T> void readPaged(XmlPullParser xpp, String itemTag, String endTag, Class<T> clazz,
                                      PagedResult<T> result) throws XmlPullParserException, IOException {
        // Holds the name of the last non-item start tag until its text arrives. Any other event
        // clears it, so only the direct text of a leaf element becomes metadata.
        String pendingName = null;
        // With an end tag, the parser stands on the list's start tag, which is passed over.
        // Without one, the current event itself is processed, so a fresh document parser starts
        // from START_DOCUMENT.
        int eventType = endTag == null ? xpp.getEventType() : xpp.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = getTagName(xpp);
                if (name.equalsIgnoreCase(itemTag)) {
                    // Each item is a new instance that reads its own element. It must leave the
                    // parser on the item's end tag for the scan to continue at the next sibling.
                    T item = newInstance(clazz);
                    readObject(item, xpp, name);
                    result.getItems().add(item);
                    // Clearing the pending name keeps text that follows an item from being
                    // recorded under an earlier name.
                    pendingName = null;
                } else {
                    // The element may be a leaf such as <Count>3</Count> or a container. Only the
                    // events that follow reveal which one it is.
                    pendingName = name;
                }
            } else if (eventType == XmlPullParser.TEXT && pendingName != null) {
                String text = xpp.getText();
                String name = pendingName;
                pendingName = null;
                // Looks one event ahead: text directly followed by an end tag is a leaf's value.
                // Whitespace before a child's start tag is dropped instead, and the continue lets
                // the loop handle that start tag without reading past it.
                eventType = xpp.next();
                if (eventType == XmlPullParser.END_TAG) {
                    // Example: <Count>3</Count> stores Count with value 3, keeping the name's case
                    // as written. The end tag is then handled by the next pass, which also checks
                    // whether it ends the list.
                    result.getMetadata().put(name, text);
                }
                continue;
            } else if (eventType == XmlPullParser.END_TAG) {
                pendingName = null;
                // Only the list's own end tag stops reading. With a null endTag, the loop runs to
                // the end of the document.
                if (endTag != null && getTagName(xpp).equalsIgnoreCase(endTag)) {
                    return;
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * Reads every element named itemTag in a document.
     * @return The items and the document's text-only elements as metadata; empty if the XML is
     * malformed.
     */
    public static <T> PagedResult<T> parsePagedResult(String xml, String itemTag, Class<T> clazz) {
        PagedResult<T> result = new PagedResult<>();
        try {
            // A null end tag makes readPaged scan the whole document, so items are collected at
            // any depth.
            readPaged(createParser(xml), itemTag, null, clazz, result);
        } catch (XmlPullParserException | IOException e) {
            // Items and metadata read before the failure stay in the returned result.
            Logger.getInstance().logError("parsePagedResult " + itemTag + ": " + e);
        }
        return result;
    }

    /**
     * Reads every element named itemTag from the parser's position, up to the end tag of listTag
     * when the parser stands on it, else to the end of the document.
     */
    public static <T> PagedResult<T> parsePagedList(XmlPullParser xpp, String itemTag, String listTag, Class<T> clazz) {
        PagedResult<T> result = new PagedResult<>();
        try {
            // If the parser is not on the list's start tag, reading starts at the current position
            // and goes to the end of the document.
            boolean onList = xpp.getEventType() == XmlPullParser.START_TAG && getTagName(xpp).equalsIgnoreCase(listTag);
            readPaged(xpp, itemTag, onList ? listTag : null, clazz, result);
        } catch (XmlPullParserException | IOException e) {
            Logger.getInstance().logError("parsePagedList " + itemTag + ": " + e);
        }
        return result;
    }

    /**
     * Reads the items of a list element.
     * @param xpp The parser, on the list's start tag.
     * @param itemTag The items' element name.
     * @param listTag The list's element name.
     * @param clazz The items' class.
     * @return The items.
     */
    public static <T> ListWrapper<T> parseList(XmlPullParser xpp, String itemTag, String listTag, Class<T> clazz)
            throws XmlPullParserException, IOException {
        ListWrapper<T> result = new ListWrapper<>();
        // An empty list element has no children. One next() moves onto its end tag, the same place
        // readPaged would leave the parser.
        if (isEmptyElement(xpp)) {
            xpp.next();
            return result;
        }
        // Unlike the string-level parsers, errors here propagate to the caller.
        readPaged(xpp, itemTag, listTag, clazz, result);
        return result;
    }

    /**
     * @param xml A document.
     * @param tag An element name, compared without case.
     * @return The text of the first element with that name, or null.
     */
    public static String getNodeValue(String xml, String tag) {
        try {
            XmlPullParser xpp = createParser(xml);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The first match anywhere in the document wins, at any depth.
                if (eventType == XmlPullParser.START_TAG && getTagName(xpp).equalsIgnoreCase(tag)) {
                    // nextText fails on an element that has child elements. That failure is logged
                    // and the method returns null.
                    return xpp.nextText();
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Logger.getInstance().logError("getNodeValue " + tag + ": " + e);
        }
        return null;
    }

    /** Same as {@link #getNodeValue(String, String)}. */
    public static String getElementValue(String xml, String tag) {
        return getNodeValue(xml, tag);
    }

    /** Same as {@link #getNodeValue(String, String)}. */
    public static String getTagValue(String xml, String tag) {
        return getNodeValue(xml, tag);
    }

    //endregion

    //region Writers

    /**
     * @return The text with the five XML special characters escaped.
     */
    public static String escape(String text) {
        // Null is treated as empty text.
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Example: Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. Escaping both kinds of quote
            // makes the result usable inside attribute values as well as in text.
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&apos;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * @return {@code <name>value</name>} with the value escaped, or {@code <name/>} for a null value.
     */
    public static String element(String name, String value) {
        // Distinguishes null, written as an empty element, from "", which is written as an open
        // and a close tag with nothing between them.
        if (value == null) {
            return "<" + name + "/>";
        }
        // Only the value is escaped; the name is used exactly as given.
        return openTag(name) + escape(value) + closeTag(name);
    }

    /** Same as {@link #element(String, String)}. */
    public static String buildElement(String name, String value) {
        return element(name, value);
    }

    /** @return {@code <name>} */
    public static String openTag(String name) {
        return "<" + name + ">";
    }

    /** @return {@code </name>} */
    public static String closeTag(String name) {
        return "</" + name + ">";
    }

    /**
     * @return The start tag of a request's root element in the version's namespace.
     */
    public static String openRootTag(String name, ServiceRequest.ServiceVersion version) {
        // Declares the version's namespace as the default, so unprefixed child elements written
        // after this tag belong to it. It also binds the prefix i to the XML Schema instance
        // namespace.
        return "<" + name + " xmlns=\"" + getNamespace(version) + "\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">";
    }

    /**
     * @return The XML namespace of a service version.
     */
    public static String getNamespace(ServiceRequest.ServiceVersion version) {
        return version.getNamespace();
    }

    //endregion
}
