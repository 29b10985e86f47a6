/*
 * Parses the reply's children and keeps the ReasonForVisit list from a "reasons" or
 * "reasonsforvisit" element, passing over all other tags. isValid becomes true once either element
 * has been read, even if it held no items.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The reply of scheduling/information: the reasons for a visit the patient may schedule for.
 */
public class SchedulingInformation implements XmlParsable {

    /**
     * The reasons for a visit.
     */
    public static class ReasonSection {
        /**
         * getReasons returns this live list, so callers that change it change the section.
         */
        private final List<ReasonForVisit> reasons = new ArrayList<>();

        public List<ReasonForVisit> getReasons() {
            return reasons;
        }
    }

    private final ReasonSection reasonSection = new ReasonSection();
    private boolean readReasons;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "reasons":
                case "reasonsforvisit":
                    // Cleared first, so a second reasons element replaces the first instead of
                    // appending to it.
                    reasonSection.reasons.clear();
                    // Each "ReasonForVisit" child inside the current tag becomes a ReasonForVisit,
                    // and the current tag serves as the list's end tag.
                    reasonSection.reasons.addAll(XmlUtils.parseList(xpp, "ReasonForVisit", tag, ReasonForVisit.class).getItems());
                    // Set only here, so a reply with no reasons element stays invalid.
                    readReasons = true;
                    break;
                default:
                    break;
            }
        });
    }

    public ReasonSection getReasonSection() {
        return reasonSection;
    }

    /**
     * @return Whether the reply held a list of reasons.
     */
    public boolean isValid() {
        return readReasons;
    }
}
