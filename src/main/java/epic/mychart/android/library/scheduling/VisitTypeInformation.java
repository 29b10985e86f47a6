/*
 * Parses the reply into one Details object holding two string lists: visit type IDs from
 * "visittypeids" or "visittypes", and center IDs from "centerids" or "centers". Other tags are
 * passed over, and both lists are handed out live rather than copied.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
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
        /**
         * Final and returned by reference, so callers share the same lists.
         */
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
            // False both when the element was missing and when it held no IDs.
            return !visitTypeIds.isEmpty();
        }
    }

    private final Details details = new Details();

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "visittypeids":
                case "visittypes":
                    // Clearing first means a repeated element, under either name, replaces the
                    // earlier IDs.
                    details.visitTypeIds.clear();
                    // Fills the cleared list in place, passing the current tag name along with the
                    // parser.
                    XmlUtils.readStringList(xpp, XmlPullParser.START_TAG, details.visitTypeIds, tag);
                    break;
                case "centerids":
                case "centers":
                    details.centerIds.clear();
                    XmlUtils.readStringList(xpp, XmlPullParser.START_TAG, details.centerIds, tag);
                    break;
                default:
                    break;
            }
        });
    }

    public Details getDetails() {
        return details;
    }
}
