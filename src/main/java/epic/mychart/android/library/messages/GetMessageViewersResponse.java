/*
 * Holds the server's answer about who may view a message: a list of MessageViewer entries, a
 * viewer setting, a confidentiality setting, and the user and patient account ids. The object is
 * filled either by parse from XML or from a Parcel. The id fields start with the signed-in user's
 * and current patient's ids from SessionStore until either source replaces them. getViewers
 * returns a sorted copy that puts the user's own entry first, then the patient's, then the rest.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMessageViewersResponse implements IParcelable {
    private ArrayList<MessageViewer> viewers = new ArrayList<>(0);
    private MessageViewerSetting viewerSetting;
    private ConfidentialitySetting confidentiality;
    /**
     * Initializers run for every constructor, including the Parcel one, so SessionStore is read
     * before the parcel values overwrite these fields.
     */
    private String userWpr = SessionStore.getUserAccountId();
    private String patientWpr = SessionStore.getCurrentAccount().getAccountId();

    public static final Parcelable.Creator<GetMessageViewersResponse> CREATOR = new Parcelable.Creator<GetMessageViewersResponse>() {
        @Override
        public GetMessageViewersResponse createFromParcel(Parcel in) {
            return new GetMessageViewersResponse(in);
        }

        @Override
        public GetMessageViewersResponse[] newArray(int size) {
            return new GetMessageViewersResponse[size];
        }
    };

    public enum ConfidentialitySetting {
        UNSPECIFIED(-1),
        NO(0),
        YES(1);

        private final int type;

        ConfidentialitySetting(final int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * An unmatched value, e.g. 7, maps to NO rather than UNSPECIFIED.
         */
        public static ConfidentialitySetting toConfidentialitySetting(final int type) {
            for (ConfidentialitySetting b : values()) {
                if (b.getType() == type) {
                    return b;
                }
            }

            return NO;
        }
    }

    public enum MessageViewerSetting {
        UNSPECIFIED(-1),
        NO_VIEWERS(0),
        ALL_VIEWERS(1);

        private final int type;

        MessageViewerSetting(final int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * An unmatched value maps to NO_VIEWERS rather than UNSPECIFIED.
         */
        public static MessageViewerSetting toMessageViewerSetting(final int type) {
            for (MessageViewerSetting v : values()) {
                if (v.getType() == type) {
                    return v;
                }
            }

            return NO_VIEWERS;
        }
    }

    public GetMessageViewersResponse() {
    }
    public GetMessageViewersResponse(Parcel in)
    {
        // Must read in the order writeToParcel writes: the viewer list, two ints, then two
        // strings.
        in.readTypedList(viewers, MessageViewer.CREATOR);
        viewerSetting = MessageViewerSetting.toMessageViewerSetting(in.readInt());
        confidentiality = ConfidentialitySetting.toConfidentialitySetting(in.readInt());
        userWpr = in.readString();
        patientWpr = in.readString();
    }

    /**
     * Callers pass the current user's id as caretakerId and the patient's id as myId. This gives
     * rank 2 to the user's entry, 1 to the patient's and 0 to everyone else; if both ids are
     * equal, the first check wins.
     */
    private static int compareViewerRank(MessageViewer viewer, String caretakerId, String myId) {
        if (TextUtil.isEqual(viewer.getWpr(), caretakerId)) {
            return 2;
        }

        if (TextUtil.isEqual(viewer.getWpr(), myId)) {
            return 1;
        }

        return 0;
    }

    public ArrayList<MessageViewer> getViewers()
    {
        return sortViewers(viewers, userWpr, patientWpr);
    }

    public static ArrayList<MessageViewer> sortViewers(ArrayList<MessageViewer> viewerList, final String currentUserWpr, final String currentPatientWpr)
    {
        // Sort list by viewer rank
        ArrayList<MessageViewer> viewerListCopy = new ArrayList<>(viewerList);
        // The stored list is copied so sorting never reorders it. Subtracting the first viewer's
        // rank from the second's puts higher ranks first, and ranks stay within 0 to 2, so the
        // difference cannot overflow. Collections.sort is stable, so equal ranks keep their input
        // order; for example, [other, patient, user] becomes [user, patient, other].
        Collections.sort(viewerListCopy, new Comparator<MessageViewer>() {
            @Override
            public int compare(MessageViewer firstViewer, MessageViewer secondViewer) {
                return compareViewerRank(secondViewer, currentUserWpr, currentPatientWpr) - compareViewerRank(firstViewer, currentUserWpr, currentPatientWpr);
            }
        });
        return viewerListCopy;
    }

    public MessageViewerSetting getViewerSetting() {
        return viewerSetting;
    }

    public ConfidentialitySetting getConfidentiality() {
        return confidentiality;
    }

    public String getUserWpr() {
        return userWpr;
    }

    public String getPatientWpr() {
        return patientWpr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(viewers);
        // The settings travel as their int codes, which the Parcel constructor maps back through
        // toMessageViewerSetting and toConfidentialitySetting.
        dest.writeInt(viewerSetting.getType());
        dest.writeInt(confidentiality.getType());
        dest.writeString(userWpr);
        dest.writeString(patientWpr);
    }

    @Override
    public void parse(XmlPullParser parser, String finalTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.continueParsing(parser, eventType, finalTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtils.getTagName(parser);
                // Clearing first means a repeated Viewers element replaces the list instead of
                // adding to it.
                if (name.equalsIgnoreCase("viewers")) {
                    viewers.clear();
                    XmlUtils.ListWrapper<MessageViewer> listWrapper = XmlUtils.parseList(parser, "MessageViewer", "Viewers", MessageViewer.class);
                    viewers.addAll(listWrapper.getItems());
                } else if (name.equalsIgnoreCase("ViewerSetting")) {
                    // Integer.valueOf throws NumberFormatException for non-numeric text, and that
                    // exception propagates out of parse.
                    viewerSetting = MessageViewerSetting.toMessageViewerSetting(Integer.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("ConfidentialitySetting")) {
                    confidentiality = ConfidentialitySetting.toConfidentialitySetting(Integer.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("UserWPR")) {
                    // Replaces the id taken from SessionStore at construction.
                    userWpr = parser.nextText();
                } else if (name.equalsIgnoreCase("PatientWPR")) {
                    patientWpr = parser.nextText();
                }
            }

            eventType = parser.next();
        }
    }

    //region Enums
    public enum NameDisplayMode {
        HIDE,
        SPECIFIC_NAMES,
        GENERIC,
    }
    //endregion
}
