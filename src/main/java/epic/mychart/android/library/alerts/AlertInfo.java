/*
 * Holds an alert's options as strings keyed by element name with underscores removed and letters
 * lowercased. readXml fills the map from the server's XML, getValue looks a key up with the same
 * normalization, and the map crosses a Parcel as a Bundle of strings. Every option value is stored
 * as text; callers parse it themselves.
 */
package epic.mychart.android.library.alerts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The options of an alert: the alert-specific values the server sends inside its Options
 * element, one child element per value.
 */
public class AlertInfo implements Parcelable {

    /**
     * The option values an alert may carry. A constant matches the element whose name equals it
     * without underscores and case, so AMOUNT_DUE reads the AmountDue element.
     */
    public enum AlertInfoKey {
        KEY,
        NAME,
        DATE,
        PROVIDER_NAME,
        SUBJECT,
        ACCOUNT,
        AMOUNT_DUE,
        IS_OVERDUE,
        GUARANTOR_COUNT,
        DESCRIPTION,
        EMAIL,
        PHONE,
        NUMBER_OF_DAY,
        NOW_ENCOUNTER_CSN,
        NUMBER_OF_ENCOUNTER_ALERTS,
        VISIT_TYPE,
        VIDEO_VISIT_REMOTE_ORGANIZATION_ID,
        VIDEO_VISIT_REMOTE_ORGANIZATION_NAME,
        NotificationPreferencesCauses;

        String getElementName() {
            // AMOUNT_DUE becomes "amountdue" and NotificationPreferencesCauses becomes
            // "notificationpreferencescauses", the same form readXml stores.
            return normalize(name());
        }
    }

    public static final Parcelable.Creator<AlertInfo> CREATOR = new Parcelable.Creator<AlertInfo>() {
        @Override
        public AlertInfo createFromParcel(Parcel in) {
            return new AlertInfo(in);
        }

        @Override
        public AlertInfo[] newArray(int size) {
            return new AlertInfo[size];
        }
    };

    /**
     * Values by normalized element name.
     */
    private final Map<String, String> values = new HashMap<>();

    public AlertInfo() {
    }

    private AlertInfo(Parcel in) {
        // A missing bundle leaves the options empty.
        Bundle bundle = in.readBundle(AlertInfo.class.getClassLoader());
        if (bundle != null) {
            for (String name : bundle.keySet()) {
                values.put(name, bundle.getString(name));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // Every value is written as a string, which is how the parcel constructor reads it back.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        dest.writeBundle(bundle);
    }

    /**
     * Reads the option elements up to the end tag. Each child element that holds text becomes a
     * value; nested elements are skipped.
     *
     * @param parser     The parser, on the options' start tag.
     * @param endTagName The name of the options element.
     */
    public void readXml(XmlPullParser parser, String endTagName) throws XmlPullParserException, IOException {
        // depth counts the open elements below the options element; 1 means inside a direct child.
        int depth = 0;
        String name = null;
        boolean nested = false;
        StringBuilder text = new StringBuilder();
        int eventType = parser.next();
        // Runs until the end tag named by endTagName, as decided by
        // XmlUtils.shouldContinueParsing.
        while (XmlUtils.shouldContinueParsing(parser, eventType, endTagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                if (depth == 0) {
                    name = XmlUtils.getTagName(parser);
                    nested = false;
                    // Each direct child starts fresh, so text from an earlier child never carries
                    // over.
                    text.setLength(0);
                } else {
                    // A child that contains elements is marked so that it is skipped when it
                    // closes.
                    nested = true;
                }
                depth++;
            } else if (eventType == XmlPullParser.TEXT && depth == 1) {
                // Only text directly inside a direct child is kept; text from deeper elements is
                // ignored.
                text.append(parser.getText());
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
                if (depth == 0 && !nested && name != null) {
                    // For "<AmountDue> 12.50 </AmountDue><Account><Id>1</Id></Account>" this
                    // stores "amountdue" as "12.50" and skips Account. An empty child stores "",
                    // and a repeated child overwrites the earlier value.
                    values.put(normalize(name), text.toString().trim());
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The value of the option, or null if the server did not send it.
     */
    @Nullable
    public String getValue(AlertInfoKey key) {
        return values.get(key.getElementName());
    }

    /**
     * @return The provider's name, or null.
     */
    @Nullable
    public String getProviderName() {
        return getValue(AlertInfoKey.PROVIDER_NAME);
    }

    /**
     * @return The subject, or null.
     */
    @Nullable
    public String getSubject() {
        return getValue(AlertInfoKey.SUBJECT);
    }

    private static String normalize(String name) {
        // Locale.ROOT keeps the lowercasing the same on every device, whatever its language.
        return name.replace("_", "").toLowerCase(Locale.ROOT);
    }
}
