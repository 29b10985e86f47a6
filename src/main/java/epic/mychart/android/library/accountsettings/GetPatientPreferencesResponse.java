/*
 * Holds the notification preferences parsed from a server XML reply and carries them between
 * screens as a Parcelable. readFromXml builds one Preference per preference element through
 * Preference.readFromXml and collects the list of options. The parcel constructors and
 * writeToParcel move the same fields in the same order. The getters return the lists themselves
 * rather than copies, so edits made through setEnabled on a fetched Preference change this object.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The account's notification preferences: for each kind of notification (new messages, test
 * results, ...) the ways it is delivered, and the ways the account can choose from (the options).
 */
public class GetPatientPreferencesResponse implements IParcelable {

    /**
     * One kind of notification and the ways it is delivered.
     */
    public static class Preference implements IParcelable {
        /**
         * The id and name start as empty strings, and parsed values pass through nullToEmpty, so
         * parsing never leaves them null.
         */
        private String id = "";
        private String name = "";
        /**
         * The list object is never replaced; parsing, unparceling and setEnabled all change it in
         * place.
         */
        private final ArrayList<String> enabledOptions = new ArrayList<>();

        public Preference() {
        }

        /**
         * The reads must follow the order of writeToParcel (id, name, then the list), or the
         * fields would receive each other's values.
         */
        private Preference(Parcel in) {
            id = in.readString();
            name = in.readString();
            in.readStringList(enabledOptions);
        }

        @Override
        public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
            // Each child tag is dispatched by its name; this switch reads nothing for tags other
            // than the three listed.
            XmlUtils.readChildren(xpp, endTag, tag -> {
                switch (tag) {
                    case "id":
                        id = TextUtil.nullToEmpty(xpp.nextText());
                        break;
                    case "name":
                        name = TextUtil.nullToEmpty(xpp.nextText());
                        break;
                    case "enabledoptions":
                        // The parsed option strings are appended to this preference's list of
                        // enabled options.
                        XmlUtils.readStringList(xpp, XmlPullParser.START_TAG, enabledOptions, XmlUtils.getTagName(xpp));
                        break;
                }
            });
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * @return True if the notification is delivered the given way.
         */
        public boolean isEnabled(String option) {
            // The match uses String.equals, so it is exact and case-sensitive: "Email" does not
            // match "email".
            return enabledOptions.contains(option);
        }

        /**
         * Turns one way of delivery on or off.
         */
        public void setEnabled(String option, boolean enabled) {
            // Removing first keeps at most one copy of an option. Turning an option on moves it to
            // the end: with [Email, Push], setEnabled("Email", true) gives [Push, Email].
            enabledOptions.remove(option);
            if (enabled) {
                enabledOptions.add(option);
            }
        }

        /**
         * This is the live list, so the save request reads the checkbox edits directly from it.
         */
        public ArrayList<String> getEnabledOptions() {
            return enabledOptions;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeStringList(enabledOptions);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Preference> CREATOR = new Parcelable.Creator<Preference>() {
            @Override
            public Preference createFromParcel(Parcel in) {
                return new Preference(in);
            }

            @Override
            public Preference[] newArray(int size) {
                return new Preference[size];
            }
        };
    }

    /**
     * One entry per notification kind, kept in document order.
     */
    private final ArrayList<Preference> preferences = new ArrayList<>();
    /**
     * The delivery options every preference can offer; the screen draws one checkbox per option
     * for each preference.
     */
    private final ArrayList<String> options = new ArrayList<>();

    public GetPatientPreferencesResponse() {
    }

    private GetPatientPreferencesResponse(Parcel in) {
        // The order must match writeToParcel: the typed list first, then the strings.
        in.readTypedList(preferences, Preference.CREATOR);
        in.readStringList(options);
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "preference":
                    // A fresh Preference is filled from the element and appended, so repeated
                    // preference elements each add an entry.
                    preferences.add(XmlUtils.readObject(new Preference(), xpp, tag));
                    break;
                case "options":
                    XmlUtils.readStringList(xpp, XmlPullParser.START_TAG, options, tag);
                    break;
            }
        });
    }

    /**
     * @return The kinds of notification with their ways of delivery.
     */
    public ArrayList<Preference> getPreferences() {
        return preferences;
    }

    /**
     * @return The ways of delivery the account can choose from (for example email, text message,
     * push).
     */
    public ArrayList<String> getOptions() {
        return options;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(preferences);
        dest.writeStringList(options);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GetPatientPreferencesResponse> CREATOR = new Parcelable.Creator<GetPatientPreferencesResponse>() {
        @Override
        public GetPatientPreferencesResponse createFromParcel(Parcel in) {
            return new GetPatientPreferencesResponse(in);
        }

        @Override
        public GetPatientPreferencesResponse[] newArray(int size) {
            return new GetPatientPreferencesResponse[size];
        }
    };
}
