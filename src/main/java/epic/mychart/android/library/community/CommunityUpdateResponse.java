/*
 * Collects the community items of an XML reply: readFromXml walks the children of the current
 * element and appends one parsed item per matching child, and getItems then hands out that same
 * list.
 */
package epic.mychart.android.library.community;

import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The status of the data refresh of the linked organizations, one {@link CommunityItem} each. It
 * travels in the community-data-updating broadcast, so it is Serializable.
 */
public class CommunityUpdateResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<CommunityItem> items = new ArrayList<>();

    /**
     * Reads the reply: every "CommunityItem" element inside it.
     */
    void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            // Only a child whose tag equals "communityitem" exactly is parsed. Every other child
            // is passed over.
            if ("communityitem".equals(tag)) {
                CommunityItem item = new CommunityItem();
                // The item reads up to its own closing tag, named from the parser's current tag,
                // before it is added.
                item.readFromXml(xpp, XmlUtils.getTagName(xpp));
                items.add(item);
            }
        });
    }

    public List<CommunityItem> getItems() {
        // This is the live list, not a copy, so changes made by a caller show here too.
        return items;
    }
}
