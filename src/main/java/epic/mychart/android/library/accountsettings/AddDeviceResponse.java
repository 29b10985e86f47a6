/*
 * Holds the reply to adding this device: a status read from the status tag and a device token from
 * the token or devicetoken tag. A missing tag leaves the defaults of a failed status and an empty
 * token. It is read once from XML and then passed on in a Parcel, where the status travels by its
 * enum name.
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

/**
 * The reply to adding this device for the passcode or fingerprint login: a status and, on success,
 * the device token that logs in in place of the password.
 */
public class AddDeviceResponse implements IParcelable {

    /**
     * The outcome of adding the device.
     */
    public enum AddDeviceStatus {
        ADD_DEVICE_SUCCEEDED,
        ADD_DEVICE_FAILED,
        INVALID_PASSWORD;

        /**
         * Reads a status sent as a name or as its number; anything else is a failure.
         */
        static AddDeviceStatus parse(String text) {
            // Numbers count from 1 in declaration order: "1" is ADD_DEVICE_SUCCEEDED, "2"
            // ADD_DEVICE_FAILED and "3" INVALID_PASSWORD. Names match without regard to case, so
            // "invalid_password" works.
            String value = TextUtil.trimToEmpty(text);
            for (AddDeviceStatus status : values()) {
                if (status.name().equalsIgnoreCase(value) || String.valueOf(status.ordinal() + 1).equals(value)) {
                    return status;
                }
            }
            // Anything else, an empty text included, falls through to ADD_DEVICE_FAILED.
            if ("success".equalsIgnoreCase(value) || "succeeded".equalsIgnoreCase(value)) {
                return ADD_DEVICE_SUCCEEDED;
            }
            return ADD_DEVICE_FAILED;
        }
    }

    /**
     * Defaults apply when a reply lacks these tags, so a reply without a status reads as a
     * failure.
     */
    private AddDeviceStatus status = AddDeviceStatus.ADD_DEVICE_FAILED;
    private String token = "";

    public AddDeviceResponse() {
    }

    private AddDeviceResponse(Parcel in) {
        // Reads in the order writeToParcel writes. valueOf works because the status is written by
        // its name.
        status = AddDeviceStatus.valueOf(in.readString());
        token = in.readString();
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "status":
                    status = AddDeviceStatus.parse(xpp.nextText());
                    break;
                case "token":
                // If both tags appear, the later one wins. Other children are ignored.
                case "devicetoken":
                    token = TextUtil.nullToEmpty(xpp.nextText());
                    break;
            }
        });
    }

    public AddDeviceStatus getStatus() {
        return status;
    }

    /**
     * @return The device token, or "" if the device was not added.
     */
    public String getToken() {
        return token;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status.name());
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AddDeviceResponse> CREATOR = new Parcelable.Creator<AddDeviceResponse>() {
        @Override
        public AddDeviceResponse createFromParcel(Parcel in) {
            return new AddDeviceResponse(in);
        }

        @Override
        public AddDeviceResponse[] newArray(int size) {
            return new AddDeviceResponse[size];
        }
    };
}
