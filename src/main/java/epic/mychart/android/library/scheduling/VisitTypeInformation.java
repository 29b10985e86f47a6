package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The reply of scheduling/visitTypes: the visit types and centers a reason for a visit can be
 * scheduled with.
 */
public class VisitTypeInformation implements XmlParsable {

    /**
     * The IDs of the visit types and of the centers that offer them.
     */
    public static class Details {
        private final ArrayList<String> visitTypeIds = new ArrayList<>();
        private final ArrayList<String> centerIds = new ArrayList<>();

        public ArrayList<String> getVisitTypeIds() {
            return visitTypeIds;
        }

        public ArrayList<String> getCenterIds() {
            return centerIds;
        }

        /**
         * @return Whether any visit type can be scheduled for the reason.
         */
        public boolean hasVisitTypes() {
            return !visitTypeIds.isEmpty();
        }
    }

    private final Details details = new Details();

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtils.hasMoreInTag(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getTagName(xpp);
                switch (TextUtil.toLowerSafe(tag)) {
                    case "visittypeids":
                    case "visittypes":
                        details.visitTypeIds.clear();
                        XmlUtils.readStringList(xpp, eventType, details.visitTypeIds, tag);
                        break;
                    case "centerids":
                    case "centers":
                        details.centerIds.clear();
                        XmlUtils.readStringList(xpp, eventType, details.centerIds, tag);
                        break;
                    default:
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    public Details getDetails() {
        return details;
    }
}
