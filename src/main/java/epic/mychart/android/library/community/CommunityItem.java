/*
 * Holds one organization's entry from the community status reply. readFromXml fills the entry, the
 * getters expose it, and it is Serializable with a fixed serialVersionUID.
 */
package epic.mychart.android.library.community;

import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;

/**
 * The data refresh of one linked organization (one endpoint): 1 when its data has been loaded, -1
 * when loading failed, 0 while it is still loading.
 */
public class CommunityItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Text fields default to empty strings, and null text is stored as empty, so the getters never
     * return null.
     */
    private String endpointId = "";
    private String organizationId = "";
    private String identifier = "";
    /**
     * Stays 0, meaning still loading, when the reply has no status tag.
     */
    private int status;

    /**
     * Reads one item of the update status reply.
     */
    void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "endpointid":
                    endpointId = TextUtil.nullToEmpty(xpp.nextText());
                    break;
                case "organizationid":
                    organizationId = TextUtil.nullToEmpty(xpp.nextText());
                    break;
                case "organizationname":
                // Either tag fills identifier, and the later one in the reply wins.
                case "identifier":
                    identifier = TextUtil.nullToEmpty(xpp.nextText());
                    break;
                case "status":
                    // Text that is not a number falls back to 0, so a bad value reads as still
                    // loading. For example, "1" gives 1 and "x" gives 0.
                    status = TextUtil.parseIntOrDefault(xpp.nextText(), 0);
                    break;
            }
        });
    }

    public String getEndpointId() {
        return endpointId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * @return The organization's name, as shown to the user.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return 1 loaded, -1 failed, 0 still loading.
     */
    public int getStatus() {
        return status;
    }
}
