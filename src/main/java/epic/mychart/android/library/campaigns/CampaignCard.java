/*
 * Holds one campaign card read from the server's XML and carries it between components as a
 * Parcelable. readXml fills the fields from the child tags. The Parcel constructor and
 * writeToParcel must keep the same field order. The outer class fills the nested SchedulingDetails
 * through its private fields, so that class has no setters.
 */
package epic.mychart.android.library.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A campaign the organization shows a patient: a card with a title, a message and, for
 * scheduling campaigns, the scheduling workflow its button opens.
 */
public class CampaignCard implements IParcelable {

    /**
     * How the card's scheduling button opens web scheduling.
     */
    public static class SchedulingDetails {
        private String workflow;
        private String selectedRfvId;

        /**
         * @return The scheduling workflow, or null.
         */
        public String getWorkflow() {
            return workflow;
        }

        /**
         * @return The preselected reason for visit, or null.
         */
        public String getSelectedRfvId() {
            return selectedRfvId;
        }
    }

    private String campaignId;
    private String title;
    private String message;
    private String buttonLabel;
    /**
     * Always created and final, so getSchedulingDetails never returns null. A card that cannot be
     * scheduled just has null or empty fields here.
     */
    private final SchedulingDetails schedulingDetails = new SchedulingDetails();

    /**
     * Rebuilds cards through the private Parcel constructor, for example when CampaignsFragment
     * reads its card list back from its arguments.
     */
    public static final Parcelable.Creator<CampaignCard> CREATOR = new Parcelable.Creator<CampaignCard>() {
        @Override
        public CampaignCard createFromParcel(Parcel in) {
            return new CampaignCard(in);
        }

        @Override
        public CampaignCard[] newArray(int size) {
            return new CampaignCard[size];
        }
    };

    public CampaignCard() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private CampaignCard(Parcel in) {
        campaignId = in.readString();
        title = in.readString();
        message = in.readString();
        buttonLabel = in.readString();
        schedulingDetails.workflow = in.readString();
        schedulingDetails.selectedRfvId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel strings are read by position, so a field added or moved here must be read at the
        // same place in the Parcel constructor. Otherwise, for example, the title would land in
        // campaignId. Null strings survive the round trip as null.
        dest.writeString(campaignId);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(buttonLabel);
        dest.writeString(schedulingDetails.workflow);
        dest.writeString(schedulingDetails.selectedRfvId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readXml(XmlPullParser xpp, String endTagName) throws XmlPullParserException, IOException {
        // Each child tag up to endTagName is handed to the lambda. Both "id" and "campaignid" set
        // the campaign id, so if both appear the later one wins. Unknown tags are ignored here.
        // Text is trimmed, so " abc " is stored as "abc".
        XmlUtils.readChildren(xpp, endTagName, tag -> {
            switch (tag) {
                case "id":
                case "campaignid":
                    campaignId = xpp.nextText().trim();
                    break;
                case "title":
                    title = xpp.nextText().trim();
                    break;
                case "message":
                    message = xpp.nextText().trim();
                    break;
                case "buttonlabel":
                    buttonLabel = xpp.nextText().trim();
                    break;
                case "workflow":
                    schedulingDetails.workflow = xpp.nextText().trim();
                    break;
                case "selectedrfvid":
                    schedulingDetails.selectedRfvId = xpp.nextText().trim();
                    break;
                default:
                    break;
            }
        });
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return The label of the card's button, or null for the default label.
     */
    public String getButtonLabel() {
        return buttonLabel;
    }

    public SchedulingDetails getSchedulingDetails() {
        return schedulingDetails;
    }

    /**
     * @return True if the card's button opens web scheduling.
     */
    public boolean isSchedulable() {
        // A null or empty workflow means no button is shown. This includes a workflow that readXml
        // trimmed down to an empty string.
        return !TextUtil.isEmpty(schedulingDetails.workflow);
    }
}
