package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.todo.component.IPEToDoPatient;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A model representing a patient object.
 */
public class PatientAccess implements Parcelable, IPEToDoPatient, IWPPatient, XmlParsable {

    /**
     * Stays -1 unless set. The AuthenticateResponse constructor sets 0, but not when the response
     * is null. getWebServiceUrl uses this value.
     */
    private int patientIndex = -1;

    /**
     * Account id (WPRID) of the patient.
     */
    private String accountId;

    /**
     * URL for the user's home site.
     */
    private String homeUrl;

    /**
     * The patient's full name.
     */
    private String name;

    /**
     * The patient's nickname
     */
    private String nickname;

    /**
     * Expiration date of this subaccount access.
     */
    private String tillDate;

    /**
     * ISO version of {@link #tillDate}.
     */
    private Date tillDateIso;

    /**
     * Whether the patient is admitted.
     */
    private boolean isAdmitted;

    /**
     * Whether the patient is in the ED.
     */
    private boolean isInED;

    /**
     * The card's profile picture and its corresponding Base64 string.
     */
    private Uri photoUri = null;
    /**
     * getPhoto prefers photoUri, then this Base64 text, and keeps the decoded result in
     * photoBitmap.
     */
    private String photoBase64 = "";
    private Bitmap photoBitmap = null;

    /**
     * Boolean indicating whether data for this subaccount needs to be retrieved from the user's home deployment.
     */
    private boolean needsDataFromHomeDeployment;

    /**
     * The subaccount's status.
     */
    private AccessStatus status;

    /**
     * A set of features that are enabled for this subaccount.
     */
    private Set<String> enabledFeatures;

    /**
     * A set of features that are disabled for this subaccount.
     */
    private Set<String> disabledFeatures;

    /**
     * A list of the service areas that this account is allowed to access.
     */
    private List<String> allowedServiceAreas;

    /**
     * Whether this account acts as a proxy for themselves
     */
    private boolean isSelfProxy;

    /**
     * The patients legal name
     */
    private String legalName;

    /**
     * The patient's personal or secondary name
     */
    private String secondaryName;

    /**
     * The NOW contextId
     */
    private String nowContextId;

    /**
     * Whether this account device is enrolled in care companion program
     */
    private boolean isCareCompanionEnrolled;

    /**
     * Creates a subaccount with empty values.
     */
    public PatientAccess() {
        allowedServiceAreas = new ArrayList<>();

        photoUri = null;
        photoBase64 = "";
        photoBitmap = null;

        // Strings start empty except tillDate and nowContextId, which stay null. Status defaults
        // to ACTIVE.
        accountId = "";
        enabledFeatures = null;
        disabledFeatures = null;
        homeUrl = "";
        isAdmitted = false;
        isInED = false;
        name = "";
        legalName = "";
        needsDataFromHomeDeployment = false;
        status = AccessStatus.ACTIVE;
        tillDate = null;
        tillDateIso = null;
        isSelfProxy = false;
        secondaryName = "";
        nowContextId = null;
        isCareCompanionEnrolled = false;
    }

    /**
     * Creates a subaccount from the fields in an {@link AuthenticateResponse}.
     * @param authenticateResponse The {@link AuthenticateResponse} containing the fields in the subaccount.
     */
    public PatientAccess(AuthenticateResponse authenticateResponse) {
        allowedServiceAreas = new ArrayList<>();

        photoUri = null;
        photoBase64 = "";
        photoBitmap = null;

        // With a null response, only the service area list and photo fields are set. All other
        // fields keep their Java defaults, including a null status and patientIndex -1.
        if (authenticateResponse == null) {
            return;
        }

        accountId = authenticateResponse.getAccountId();
        disabledFeatures = authenticateResponse.getDisabledFeatures();
        enabledFeatures = authenticateResponse.getEnabledFeatures();
        homeUrl = authenticateResponse.getHomeUrl();
        isAdmitted = authenticateResponse.isAdmitted();
        isInED = authenticateResponse.isInED();
        name = authenticateResponse.getName();
        legalName = authenticateResponse.getLegalName();
        needsDataFromHomeDeployment = false;
        status = AccessStatus.ACTIVE;
        tillDate = null;
        tillDateIso = null;
        // Index 0 is used for the account built from the login response.
        patientIndex = 0;

        // the photo from the response, as a Base64 string
        photoBase64 = authenticateResponse.getPhoto();

        nickname = authenticateResponse.getNickname();
        allowedServiceAreas = authenticateResponse.getAllowedServiceAreas();
        secondaryName = authenticateResponse.getSecondaryName();
        nowContextId = authenticateResponse.getNowContextId();
        isCareCompanionEnrolled = authenticateResponse.isCareCompanionEnrolled();
    }

    /**
     * Creates a subaccount from a Parcel.
     * @param in The Parcel containing the subaccount data.
     */
    protected PatientAccess(Parcel in) {
        // Fields must be read in exactly the order and types that writeToParcel writes them. A
        // change to one must be mirrored in the other.
        photoUri = null;
        photoBase64 = "";
        photoBitmap = null;

        accountId = in.readString();
        homeUrl = in.readString();
        name = in.readString();
        legalName = in.readString();
        tillDate = in.readString();
        // -1 is the value writeToParcel uses for a null tillDateIso.
        long tillDateIsoLong = in.readLong();
        if (tillDateIsoLong != -1) {
            tillDateIso = new Date(tillDateIsoLong);
        }
        // writeToParcel writes status.name(), so valueOf gets back a constant name.
        status = AccessStatus.valueOf(in.readString());
        // Both feature sets come back as new HashSets built from the parcelled arrays.
        enabledFeatures = new HashSet<>(Arrays.asList(in.createStringArray()));
        disabledFeatures = new HashSet<>(Arrays.asList(in.createStringArray()));
        nickname = in.readString();
        patientIndex = in.readInt();
        String photoUriString = in.readString();
        // An empty string is writeToParcel's value for no URI. photoBase64 and photoBitmap are not
        // parcelled, so a restored object has a photo only when photoUri was set.
        photoUri = TextUtil.isEmpty(photoUriString) ? null : Uri.parse(photoUriString);
        allowedServiceAreas = new ArrayList<>();
        in.readStringList(allowedServiceAreas);
        // Five flags are packed in one array. The index order must match writeToParcel: admitted,
        // home deployment, self proxy, in ED, care companion.
        boolean[] booleans = new boolean[5];
        in.readBooleanArray(booleans);
        isAdmitted = booleans[0];
        needsDataFromHomeDeployment = booleans[1];
        isSelfProxy = booleans[2];
        isInED = booleans[3];
        isCareCompanionEnrolled = booleans[4];
        secondaryName = in.readString();
        nowContextId = in.readString();
    }

    public static final Creator<PatientAccess> CREATOR = new Creator<PatientAccess>() {
        @Override
        public PatientAccess createFromParcel(Parcel parcel) {
            return new PatientAccess(parcel);
        }

        @Override
        public PatientAccess[] newArray(int i) {
            return new PatientAccess[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the values of this subaccount to a Parcel.
     * @param out The Parcel to write the values to.
     * @param i Flags for how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        // The write order here is the read order of the Parcel constructor.
        out.writeString(accountId);
        out.writeString(homeUrl);
        out.writeString(name);
        out.writeString(legalName);
        out.writeString(tillDate);
        // -1 stands for a null tillDateIso.
        out.writeLong(tillDateIso == null ? -1 : tillDateIso.getTime());
        out.writeString(status.name());
        out.writeStringArray(enabledFeatures == null ? new String[0] : enabledFeatures.toArray(new String[enabledFeatures.size()]));
        out.writeStringArray(disabledFeatures == null ? new String[0] : disabledFeatures.toArray(new String[disabledFeatures.size()]));
        out.writeString(nickname);
        out.writeInt(patientIndex);
        // A null URI is written as "" and read back as null.
        out.writeString(photoUri == null ? "" : photoUri.toString());
        out.writeStringList(allowedServiceAreas);
        out.writeBooleanArray(new boolean[] {isAdmitted, needsDataFromHomeDeployment, isSelfProxy, isInED, isCareCompanionEnrolled});
        // A null secondaryName comes back as "" after a round trip.
        out.writeString(secondaryName == null ? "" : secondaryName);
        out.writeString(nowContextId);
    }

    private void cachePhotoForAccount(){
        // The key is built from the current accountId. Whatever PreferenceStore holds under it is
        // invalidated.
        String key = TextViewUtils.getPhotoCacheKey(accountId);
        PreferenceStore.invalidate(key);
    }

    /**
     * Fills this subaccount from its corresponding XML.
     * @param xpp The XmlPullParser containing the XML.
     * @param endTag The tag's name.
     * @throws XmlPullParserException
     */
    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Reads child elements until the parser leaves endTag. Tag names are compared lower-cased,
        // so the XML's casing does not matter. Unlisted tags are skipped.
        int event = xpp.next();

        while(XmlUtils.isInsideElement(xpp,event,endTag)){
            if(event == XmlPullParser.START_TAG){
                switch(TextUtil.toLowerSafe(XmlUtils.getTagName(xpp))) {
                    case "accountid":
                        accountId = xpp.nextText();
                        break;
                    case "enabledfeatures":
                        // A new set replaces any earlier one instead of adding to it.
                        enabledFeatures = new HashSet<>();
                        event = readStringSet(xpp,event,enabledFeatures,"EnabledFeatures");
                        break;
                    case "disabledfeatures":
                        disabledFeatures = new HashSet<>();
                        event = readStringSet(xpp,event,disabledFeatures,"DisabledFeatures");
                        break;
                    case "homeurl":
                        homeUrl = xpp.nextText();
                        break;
                    case "isadmitted":
                        // Boolean.valueOf gives true only for "true", ignoring case. Any other
                        // text gives false.
                        isAdmitted = Boolean.valueOf(xpp.nextText());
                        break;
                    case "isined":
                        isInED = Boolean.valueOf(xpp.nextText());
                        break;
                    case "name":
                        name = xpp.nextText();
                        break;
                    case "legalname":
                        legalName = xpp.nextText();
                        break;
                    case "needsdatafromhomedeployment":
                        needsDataFromHomeDeployment = Boolean.valueOf(xpp.nextText());
                        break;
                    case "status":
                        String statusText = xpp.nextText();
                        // Empty or unrecognised status text falls back to ACTIVE. The text is
                        // upper-cased first, so lower-case values still match a constant.
                        if (TextUtil.isEmpty(statusText)) {
                            status = AccessStatus.ACTIVE;
                        } else {
                            try {
                                status = AccessStatus.valueOf(TextUtil.toUpperSafe(statusText));
                            } catch (Exception e) {
                                status = AccessStatus.ACTIVE;
                            }
                        }
                        break;
                    case "tilldate":
                        tillDate = xpp.nextText();
                        break;
                    case "tilldateiso":
                        tillDateIso = DateFormatUtils.parseDate(xpp.nextText(), DateFormatUtils.DateStyle.SERVER_DATE);
                        break;
                    case "displayname":
                        // The display name is stored as nickname, with HTML converted to plain
                        // text.
                        nickname = TextUtil.fromHtmlToText(xpp.nextText());
                        break;
                    case "photo":
                        photoBase64 = xpp.nextText();
                        // photoBase64 is always overwritten, but only non-blank text invalidates
                        // the cached entry.
                        if(!StringUtils.isNullOrWhiteSpace(photoBase64)){
                            cachePhotoForAccount();
                        }
                        break;
                    case "isselfproxy":
                        isSelfProxy = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "allowedserviceareas":
                        // Values are added to the existing list, which is not cleared first.
                        XmlUtils.readStringList(xpp,event,allowedServiceAreas,"allowedserviceareas");
                        break;
                    case "nowcontextid":
                        nowContextId = xpp.nextText();
                        break;
                    case "iscarecompanionenrolled":
                        isCareCompanionEnrolled = Boolean.parseBoolean(xpp.nextText());
                        break;
                }
            }
            event = xpp.next();
        }
    }

    /**
     * Reads a series of tags into a Set of Strings.
     * @param xpp The XmlPullParser containing the XML.
     * @param event The event to use.
     * @param stringCollection The Set into which the data will be read.
     * @param listName The name to apply to the root of this list.
     * @throws XmlPullParserException
     */
    private int readStringSet(XmlPullParser xpp, int event, Set<String> stringCollection, String listName) throws XmlPullParserException, IOException {
        XmlUtils.readStringList(xpp, event, stringCollection, listName);
        return event;
    }

    @Override
    public String toString() {
        // The text only covers id, URL, name, status and the two feature sets.
        String toString = "<AccountID>" + accountId + "</AccountID>\n" +
                "<HomeURL>" + homeUrl + "</HomeURL>\n" +
                "<Name>" + name + "</Name>\n" +
                "<Status>" + status + "</Status>\n" +
                "<DisabledFeatures>\n";

        Iterator<String> featureIterator = disabledFeatures == null ? new HashSet<String>().iterator() : disabledFeatures.iterator();
        while (featureIterator.hasNext()) {
            String feature = featureIterator.next();
            toString += "\t<Feature>" + feature + "</Feature>\n";
        }
        toString += "</DisabledFeatures>\n" +
                "<EnabledFeatures>\n";
        featureIterator = enabledFeatures == null ? new HashSet<String>().iterator() : enabledFeatures.iterator();
        while (featureIterator.hasNext()) {
            String feature = featureIterator.next();
            toString += "\t<Feature>" + feature + "</Feature>\n";
        }
        toString += "</EnabledFeatures>";

        return toString;
    }

    /**
     * Gets the subaccount's WPRID.
     * @return The WPRID.
     */
    @Override
    public String getAccountId() {
        return accountId;
    }

    /**
     * Sets the subaccount's WPRID.
     * @param accountId The WPRID.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Gets a set of the enabled features for this subaccount.
     * @return A Set of Strings.
     */
    public Set<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    /**
     * Gets the subaccount's home URL.
     * @return The home URL.
     */
    public String getHomeUrl() {
        return homeUrl;
    }

    /**
     * Gets the subaccount's name.
     * @return The name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Gets the subaccount's legal name.
     * @return The name.
     */
    public String getLegalName() {
        return legalName;
    }

    /**
     * Gets the subaccount's status.
     * @return The subaccount's status.
     */
    public AccessStatus getStatus() {
        return status;
    }

    /**
     * Gets the expiration date of the subaccount as a formatted String.
     * @param context A {@link Context} used to access application resources.
     * @return A formatted String representing the expiration date of the subaccount.
     */
    public String getTillDateText(Context context) {
        return formatTillDate(context, DateFormatUtils.DateStyle.FULL);
    }

    /**
     * Gets the expiration date of the subaccount in the specified format.
     * @param context A {@link Context} used to access application resources.
     * @param style A {@link DateFormatUtils.DateStyle} indicating the style to apply to the date.
     * @return A formatted String representing the expiration date of the subaccount.
     */
    public String formatTillDate(Context context, DateFormatUtils.DateStyle style) {
        // Prefers the parsed tillDateIso, formatted in the given style. It falls back to the raw
        // tillDate text, then to "".
        String tillDateText = "";

        if (tillDateIso != null) {
            tillDateText = DateFormatUtils.formatDate(context, tillDateIso, style);
        } else if (tillDate != null) {
            tillDateText = tillDate;
        }

        return tillDateText;
    }

    /**
     * Sets the user's patient index.
     * @param index An int representing the user's patient index.
     */
    public void setPatientIndex(int index) {
        patientIndex = index;
    }

    /**
     * Sets the subaccount's nickname.
     * @param nickname The nickname.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Gets the subaccount's photo.
     * @return A Bitmap containing the photo.
     */
    @Override
    public Bitmap getPhoto(@NonNull Context context) {
        // A decoded bitmap is reused until setPhotoUri or clearPhotoBitmap drops it. When decoding
        // yields null, the next call tries again.
        if (photoBitmap != null) {
            return photoBitmap;
        }

        if(photoUri != null) {
            photoBitmap = TextViewUtils.loadBitmap(context, photoUri);
        } else if (!TextUtil.isEmpty(photoBase64)) {
            // Base64.decode throws IllegalArgumentException on malformed input. BitmapFactory
            // returns null for bytes it cannot decode.
            byte[] bitmapBytes = Base64.decode(photoBase64, Base64.DEFAULT);
            photoBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        }

        return photoBitmap;
    }

    /**
     * Sets the URI where the photo is stored in the device.
     * @param photoUri The photo URI.
     */
    public void setPhotoUri(Uri photoUri) {
        // Clearing the Base64 text and bitmap makes the new URI the only photo source for
        // getPhoto.
        this.photoUri = photoUri;
        this.photoBase64 = "";
        clearPhotoBitmap();
    }

    /**
     * Clears the photo's Bitmap.
     */
    public void clearPhotoBitmap() {
        photoBitmap = null;
    }

    /**
     * Returns whether this account acts as a proxy for itself.
     * @return True if this account is a self proxy, false otherwise.
     */
    public boolean isSelfProxy() {
        return isSelfProxy;
    }

    /**
     * Gets a list of current allowed service areas.
     * @return A List of Strings.
     */
    public List<String> getAllowedServiceAreas() {
        return allowedServiceAreas;
    }

    /**
     * Returns whether there are any allowed service areas.
     * @return True if there are any allowed service areas, false otherwise.
     */
    public boolean hasAllowedServiceAreas() {
        return allowedServiceAreas.size() > 0;
    }

    @Override
    @NonNull
    public Drawable getDisplayPhoto(@NonNull Context context) {
        // The fallback colour comes from the account id, the same as in getColor, so one account
        // always gets the same colour.
        @ColorInt int fallbackColor = ViewUtil.resolveColor(context, getAccountId());
        return ViewUtil.createAvatar(context, getPhoto(context), fallbackColor, getNickname());
    }

    @Override
    @ColorInt
    public int getColor(@NonNull Context context)
    {
        return ViewUtil.resolveColor(context, getAccountId());
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof PatientAccess)) {
            return false;
        }

        PatientAccess other = (PatientAccess) o;

        // Equality uses only the account id. Two distinct objects with null ids are not equal, and
        // objects with the same id but different other fields are equal.
        return other.getAccountId() != null && getAccountId() != null &&
                other.getAccountId().equals(getAccountId());
    }

    @Override
    public int hashCode() {
        int result = 31;
        // Uses only the account id, consistent with equals. A null id gives 13 * 31 + 0 = 403.
        result = 13 * result + (getAccountId() == null ? 0 : getAccountId().hashCode());
        return result;
    }


    @Override
    public String getIdentifier() {
        return getWPRID();
    }

    /**
     * @return The patient's id (the account id), used to address notifications to the patient.
     */
    public String getPatientId() {
        return accountId;
    }

    /**
     * Tells the account that its photo or display data changed: the cached photo is dropped, so
     * views that show the patient load the new one.
     */
    public void notifyChanged() {
        photoBitmap = null;
    }

    @Override
    @NonNull
    public String getWPRID() {
        return accountId;
    }

    @Override
    public String getNickname() {
        // Empty nicknames fall back to the full name.
        if (TextUtil.isEmpty(nickname)) {
            return name;
        }
        return nickname;
    }

    @Override
    @NonNull
    public String getFullname() {
        return name;
    }

    @Override
    public boolean hasSecurityPoint(@NonNull String securityPointId) {
        // The id is upper-cased before the lookup, so it matches only features stored in upper
        // case.
        return getEnabledFeatures() != null && getEnabledFeatures().contains(securityPointId.toUpperCase());
    }

    @Nullable
    @Override
    public String getWebServiceUrl(UrlType urlType){
        // Only Interconnect has a URL, looked up by patientIndex. Every other type gives null.
        if(urlType == UrlType.Interconnect){
            return MyChartManager.getUrlForWebServices(getPatientIndex());
        }
        return null;
    }

    @Nullable
    @Override
    public String getNowContextId() {
        return nowContextId;
    }

    /**
     * Returns whether this user is admitted.
     * @return True if this user is in the hospital, false otherwise.
     */
    @Override
    public boolean isAdmitted(){
        return isAdmitted;
    }

    @Override
    public List<? extends IPEAlert> getAlerts() {
        return AlertManager.getInstance().getAlerts(this);
    }

    /**
     * Returns whether this user is currently in the ED.
     * @return True if this user is in the ED, false otherwise.
     */
    @Override
    public boolean isInED() {
        return isInED;
    }

    @Override
    public int getPatientIndex(){
        return patientIndex;
    }

    @Override
    public boolean isCareCompanionEnrolled() {
        return isCareCompanionEnrolled;
    }
}
