/*
 * Extends the shared reply with the two children every paged, multi-organization reply has.
 * readFromXml visits the reply's children and picks out orginfolist and hasmore, appending
 * organizations to a list and storing the page flag; other children are ignored.
 */
package epic.mychart.android.library.sharedmodel;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A service reply that keeps its body and reads the parts every paged, multi-organization reply
 * has: the organizations the data came from (orgInfoList) and whether more pages follow
 * (HasMore). A {@link epic.mychart.android.library.utilities.ServiceRequest} given this class as
 * its result class fills both.
 */
public class ServiceResponse extends epic.mychart.android.library.customobjects.ServiceResponse implements XmlParsable
{
    private final List<OrganizationInfo> mOrganizationInfoList = new ArrayList<>();
    private boolean mHasMore;

    public ServiceResponse() {
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "orginfolist":
                    // Parses the OrganizationInfo items inside the element and appends them, so a
                    // reply with two orginfolist elements keeps both sets.
                    mOrganizationInfoList.addAll(XmlUtils.parseList(xpp, "OrganizationInfo", tag, OrganizationInfo.class).getItems());
                    break;
                case "hasmore":
                    // Stays false unless the element reads "true" in some case, so a reply without
                    // hasmore counts as the last page.
                    mHasMore = Boolean.parseBoolean(xpp.nextText());
                    break;
            }
        });
    }

    /** @return The organizations the reply's data came from. */
    public List<OrganizationInfo> getOrganizationInfoList() {
        return mOrganizationInfoList;
    }

    /** @return True if more pages follow. */
    public boolean hasMore() {
        return mHasMore;
    }
}
