package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.images.ImageSource;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.FileIntentFactory;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.UrlUtils;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a custom feature item on the Springboard
 */
public class CustomFeature extends BaseSpringboardItem implements IParcelable, ImageSource, FeatureDescriptor {
    /**
     * What type of launch command should this object follow
     */
    public enum LaunchType {
        /**
         * These numbers are the values of the "type" element in the XML and are mapped by getEnum.
         * The Parcel stores name() instead, so both the numbers and the constant names must stay
         * stable.
         */
        APP(0),
        WEB(1),
        STANDARD(2),
        INTERNAL(3),
        FDI(4),
        CONTEXTUAL_FDI(5),
        WEB_MODE_JUMP(6),
        UNKNOWN(-1);

        private int mValue;

        LaunchType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Numbers with no match map to UNKNOWN rather than throwing; for example, 9 gives UNKNOWN.
         */
        public static LaunchType getEnum(int value) {
            for (LaunchType m: LaunchType.values()) {
                if(m.getValue() == value)
                    return m;
            }
            return UNKNOWN;
        }
    }

    // The default icon for the feature
    private Bitmap icon = null;
    // The link type of the feature as stored in the cache
    private LaunchType type = LaunchType.UNKNOWN;

    // The drawable for the feature
    private Drawable drawable = null;

    // The package name and class name
    private String uri, packageName = "", className = "";

    // Security points
    private final ArrayList<String> securityPoints;

    // Feature details if is from FDI
    private String details;

    // Image URL for the feature
    private String imageUrl;

    // The webMode for web mode jump features
    private String webMode;

    // The allowed hosts for the feature URL
    private ArrayList<String> allowedHosts = new ArrayList<>();

    // The type of the feature if a live link is fetched
    private LaunchType fallbackType = LaunchType.UNKNOWN;

    // The link type of the feature if a live link is fetched
    private GetExtensibleLinkResponse.LinkType linkType = GetExtensibleLinkResponse.LinkType.Internal;

    // The image version of the feature
    private int imageVersion;

    // The label for the image (used in accessibility)
    private String imageLabel;

    // The corresponding Springboard feature it uses to be on, null for "none"
    private SpringboardFeature activity;

    // Whether this feature should be hidden from the HOMEPAGE
    private boolean hide;

    // The Feature Dashboard feature's FDI ID
    private String fdiId;

    // Extras for the intent of an app feature
    private HashMap<String, String> extras = new HashMap<>();

    /**
     * Initializes an instance of CustomFeature
     */
    public CustomFeature() {
        super("", 0);
        this.securityPoints = new ArrayList<>(0);
        this.allowedHosts = new ArrayList<>(0);
    }

    /**
     * Recreates a CustomFeature object from the given Parcel.
     * @param in
     *      The Parcel holding the data needed to recreate the CustomFeature object.
     */
    protected CustomFeature(Parcel in) {
        // The base class reads its fields first. Every read below must follow the exact order of
        // writeToParcel.
        super(in);
        this.uri = in.readString();
        // valueOf throws for an unknown name. The writer always writes name(), so this value is
        // never empty.
        this.type = LaunchType.valueOf(in.readString());
        this.packageName = in.readString();
        this.className = in.readString();
        this.securityPoints = in.createStringArrayList();
        this.allowedHosts = in.createStringArrayList();
        this.imageVersion = in.readInt();
        this.imageUrl = in.readString();
        this.details = in.readString();
        this.imageLabel = in.readString();
        this.webMode = in.readString();

        // An empty or blank string is how writeToParcel encodes a null activity.
        String fromParcelActivity = in.readString();

        if(!StringUtils.isNullOrWhiteSpace(fromParcelActivity)) {
            activity = SpringboardFeature.valueOf(fromParcelActivity);
        }

        this.hide = in.readByte() != 0;

        this.fdiId = in.readString();
        this.fallbackType = LaunchType.valueOf(in.readString());
        this.linkType = GetExtensibleLinkResponse.LinkType.valueOf(in.readString());
        // This is an unchecked cast of whatever writeSerializable wrote for extras.
        this.extras = (HashMap<String, String>) in.readSerializable();
    }

    /**
     * Flatten this object in to a Parcel.
     * @param out
     *              The Parcel in which the object should be written.
     * @param flags
     *              Additional flags about how the object should be written.
     *              May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here defines the Parcel layout. Any change must be mirrored in the
        // Parcel constructor.
        super.writeToParcel(out, flags);
        out.writeString(this.uri);
        out.writeString(this.type.name());
        out.writeString(this.packageName);
        out.writeString(this.className);
        out.writeStringList(this.securityPoints);
        out.writeStringList(this.allowedHosts);
        out.writeInt(this.imageVersion);
        out.writeString(this.imageUrl);
        out.writeString(this.details);
        out.writeString(this.imageLabel);
        out.writeString(this.webMode);

        if(activity != null) {
            out.writeString(activity.name());
        }

        else {
            // An empty string stands in for a null activity because the reader checks for blank.
            out.writeString("");
        }

        out.writeByte((byte) (this.hide ? 1 : 0));
        out.writeString(this.fdiId);
        out.writeString(this.fallbackType.name());
        out.writeString(this.linkType.name());
        out.writeSerializable(this.extras);
    }

    /**
     * Gets a collection of features allowed to be display on the homepage.
     * @param features
     *              The collection of features to filter
     * @return
     *              A collection containing the items in features list which are allowed to display on the homepage.
     */
    static List<CustomFeature> filterForDisplay(List<CustomFeature> features) {
        // Null or empty input gives a new empty list, never the argument itself.
        if (features == null || features.isEmpty()) {
            return new ArrayList<>();
        }
        else if (MyChartManager.isBrandedApp()) {
            return new ArrayList<>(features);
        }

        List<CustomFeature> displayFeatures = new ArrayList<>();
        for (CustomFeature feature: features) {
            if (feature.getType() != CustomFeature.LaunchType.INTERNAL)
                displayFeatures.add(feature);
        }

        return displayFeatures;
    }

    /**
     * Parses the name of the activity this feature should replace
     * @param activityName
     *                  The name of the activity to convert to an enumeration type
     * @return
     *                  The SpringboardFeature enumeration type of the activityName parameter
     */
    @Nullable
    private static SpringboardFeature resolveActivity(String activityName) {
        // If the string is present and is named properly then return the proper ActivityDescriptor
        if (!StringUtils.isNullOrWhiteSpace(activityName)) {
            // The name is looked up exactly as given. The only caller in this file lowercases it
            // first.
            Map<String, SpringboardFeature> featureActivityDescriptorMap = SpringboardFeature.getAllCustomFeatureMap();
            final SpringboardFeature activity = featureActivityDescriptorMap.get(activityName);
            if (activity != null) {
                return activity;
            }
        }

        // If it is not present or not named properly then return null
        return null;
    }

    @SuppressWarnings("DuplicateStringLiteralInspection")
    @Override
    public void parseFromXml(final XmlPullParser xmlUtil, String parentTag) throws XmlPullParserException, IOException {

        // Element names are lowercased, so matching is case-insensitive. Unknown elements fall
        // through the switch and are skipped.
        int eventType = xmlUtil.next();
        while (XmlUtils.hasMoreInTag(xmlUtil, eventType, parentTag)) {
            final String elemName = TextUtil.toLowerSafe(XmlUtils.getTagName(xmlUtil));
            switch (elemName) {
                case "uri":
                    setUri(xmlUtil.nextText().trim());
                    break;
                case "type":
                    // type is only taken while still UNKNOWN, so the first "type" element wins,
                    // and a STANDARD set by "hide" is not overwritten by a later "type".
                    // Non-numeric or empty text throws NumberFormatException.
                    if (this.type == LaunchType.UNKNOWN)
                        setType(LaunchType.getEnum(Integer.valueOf(xmlUtil.nextText().trim())));
                    break;
                case "name":
                case "featurename":
                    setName(xmlUtil.nextText().trim());
                    break;
                case "imageurl":
                case "featureimage":
                    setImageUrl(xmlUtil.nextText().trim());
                    break;
                case "imageversion": {
                    String imageVersionString = xmlUtil.nextText().trim();
                    // Empty text gives version 0, but non-numeric text still throws.
                    setImageVersion(TextUtil.isEmpty(imageVersionString) ? 0 : Integer.valueOf(imageVersionString));
                    break;
                }
                case "package":
                    setPackageName(xmlUtil.nextText().trim());
                    break;
                case "classname":
                    className = xmlUtil.nextText().trim();
                    break;
                case "alert":
                    // The text must be an integer; empty text throws NumberFormatException.
                    setBadgeNum(Integer.valueOf(xmlUtil.nextText().trim()));
                    break;
                case "securitypoints":
                    // Points are appended, so repeated securitypoints elements accumulate.
                    parseSecurityPoints(xmlUtil.nextText().trim());
                    break;
                case "allowedhosts":
                    parseAllowedHosts(xmlUtil.nextText().trim());
                    break;
                case "activity":
                    String name = xmlUtil.nextText().trim();
                    if (!name.isEmpty()) {
                        // An empty name leaves activity unchanged. A name that does not resolve
                        // sets it to null.
                        activity = CustomFeature.resolveActivity(TextUtil.toLowerSafe(name));
                    }
                    break;
                case "hide":
                    // Only the exact text "1" hides the feature; "true" or "yes" do not.
                    hide = xmlUtil.nextText().trim().equals("1");
                    if (hide) {
                        // Always override the link type to be STANDARD for hidden features.
                        this.type = LaunchType.STANDARD;
                    }
                    break;
                case "fdiid":
                    fdiId = xmlUtil.nextText().trim();
                    break;
                case "details":
                    details = xmlUtil.nextText().trim();
                    break;
                case "imagelabel":
                    imageLabel = xmlUtil.nextText().trim();
                    break;
                case "webmode":
                    webMode = xmlUtil.nextText().trim();
                    break;
            }

            eventType = xmlUtil.next();
        }
    }

    /**
     * Parses and adds the allowed hosts for this feature
     * @param allowedHostString
     *                  The allowed hosts separated by a comma
     */
    private void parseAllowedHosts(String allowedHostString){
        // Blank entries are dropped and the rest are trimmed. For example, "a, ,b " adds "a" and
        // "b". Entries are appended without removing duplicates.
        for (String s : allowedHostString.split(",")) {
            if (!StringUtils.isNullOrWhiteSpace(s)) {
                allowedHosts.add(s.trim());
            }
        }
    }

    /**
     * Adds white list of allowed hosts to the current list
     * @param hosts List of allowed hosts
     */
    void addAllowedHosts(List<String> hosts){
        // Hosts are appended as given, and duplicates across calls are kept.
        allowedHosts.addAll(hosts);
    }

    /**
     * Applies the parameters of a URL as new allowed hosts
     * @param url The url to pick the parameter host from
     */
    void applyUrlParams(String url){
        UrlUtils.applyParams(url, allowedHosts);
    }

    /**
     * Parses and sets up a security point for this feature
     *
     * @param securityPointString
     *                  The names of the security points separated by a comma
     */
    private void parseSecurityPoints(String securityPointString) {
        for (String s : securityPointString.split(",")) {
            if(!StringUtils.isNullOrWhiteSpace(s)) {
                securityPoints.add(s.trim());
            }
        }
    }

    /**
     * Sets the image version number of this feature
     *
     * @param imageVersion
     *                  The image version number of this feature
     */
    private void setImageVersion(int imageVersion) {
        this.imageVersion = imageVersion;
    }

    /**
     * Sets the URL for the feature's image
     *
     * @param imageUrl
     *              The URL for the feature's image
     */
    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public Intent createIntent(Context context) {
        // Returns null for STANDARD and UNKNOWN, for FDI types whose fallbackType is neither WEB
        // nor APP, and for INTERNAL when the class cannot be loaded.
        Intent launchIntent = null;
        switch (this.type) {
            case WEB:
                launchIntent = this.createWebIntent(context);
                break;
            case APP:
                launchIntent = this.createAppIntent(context);
                break;
            case INTERNAL:
                try {
                    // The class is built from its parts: package "com.x" and class "Foo" load
                    // "com.x.Foo". A missing class leaves the intent null.
                    launchIntent = new Intent(context, Class.forName(packageName + '.' + className));
                } catch (ClassNotFoundException ex) {
                }
                break;
            case FDI:
            case CONTEXTUAL_FDI:
                // fallbackType is set by launch (through setFallbackType or
                // configureFromPackageUrl) and reset right after createIntent. Outside that window
                // an FDI feature yields no intent.
                if (fallbackType == LaunchType.WEB) {
                    launchIntent = this.createWebIntent(context);
                }
                else if (fallbackType == LaunchType.APP) {
                    launchIntent = this.createAppIntent(context);
                }
                break;
            case WEB_MODE_JUMP:
                launchIntent = this.createWebModeIntent(context);
                break;
            default:
                break;
        }
        return launchIntent;
    }

    private Intent createWebIntent(Context context) {
        Intent intent;
        // External and popup links go to whatever handles the URI, in a new task. Other links open
        // in the in-app web view limited to allowedHosts, and setPackage keeps that intent inside
        // this app.
        if (linkType == GetExtensibleLinkResponse.LinkType.External || linkType == GetExtensibleLinkResponse.LinkType.Popup) {
            intent = FileIntentFactory.createIntent(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else {
            intent = TitledWebViewActivity.makeIntent(context, uri, allowedHosts);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }

    /**
     * Launches this feature in MyChart
     * @param activity
     *              The activity from which the feature is being launched.
     * @param pendingCalls
     *              List of previous pending calls from the last user request.
     */
    public void launch(final Activity activity, List<ContextItem> pendingCalls, final OrganizationInfo orgInfo) {
        final CustomFeature feature = this;
        FeatureService.fetchExtensibleLinkForUser(getFdiId(), new FeatureService.ExtensibleLinkCallback() {
            @Override
            public void onGetExtensibleLink(GetExtensibleLinkResponse extensibleLinkResponse) {
                // Get the link from the response
                String link = extensibleLinkResponse.getLink();
                // The lowercase copy is only used for detection and host parameters. uri keeps the
                // link's original case.
                String lowerLink = TextUtil.toLowerSafe(link);

                // Check if the link is an app package
                if (lowerLink.startsWith("package=")) {
                    // "package=" is matched ignoring case. This path sets fallbackType to APP or
                    // throws AssertionError.
                    feature.configureFromPackageUrl(link);
                } else {
                    lowerLink = UrlUtils.getBaseUrl(lowerLink);
                    feature.setFallbackType(CustomFeature.LaunchType.WEB);
                    feature.setLinkType(extensibleLinkResponse.getLinkType());
                    feature.setUri(UrlUtils.getBaseUrl(link));
                    // The response hosts are added on every launch, so allowedHosts grows across
                    // repeated launches.
                    feature.addAllowedHosts(extensibleLinkResponse.getAllowedHosts());
                    feature.applyUrlParams(lowerLink);
                }
                // createIntent must run before resetFallbackType because it reads fallbackType.
                // Swapping the two lines would give FDI features a null intent.
                Intent intent = feature.createIntent(activity);
                feature.resetFallbackType();

                // Start the activity if it is not null
                if (intent != null) {
                    feature.startActivity(activity, intent);
                }
            }

            @Override
            public void onFailGetExtensibleLink(ServiceResponse serviceResponse) {
                // A failed fetch only shows a toast, and no activity is started.
                Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }, pendingCalls, orgInfo);
    }

    /**
     * Creates an intent for an app feature
     * @param context
     *              Context for creating the intent
     * @return
     *              Intent for an app feature
     */
    private Intent createAppIntent(Context context) {
        Intent intent = TextViewUtils.createPackageIntent(context, packageName, className);
        // The extras come from the last configureFromPackageUrl call and are added as string
        // extras.
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return intent;
    }

    /**
     * Creates intent for a web mode jump link
     * @param context
     *              The context this feature was launched from
     * @return
     *              Intent to launch web mode jump link
     */
    private Intent createWebModeIntent(Context context) {
        return CustomWebModeJumpActivity.createIntent(context, getName(), webMode);
    }

    /**
     * Start the activity for the intent
     * @param activity
     *              Activity from which the feature is launched.
     * @param intent
     *              The intent to launch the feature with.
     */
    public void startActivity(Activity activity, Intent intent) {
        // A null activity makes this a silent no-op.
        if (activity == null) {
            return;
        }
        TextViewUtils.startActivityForResult(activity,
                intent,
                this.getName(),
                false,
                423,
                getType());

    }

    /**
     * Reset the fallback type of the feature
     */
    void resetFallbackType() {
        fallbackType = LaunchType.UNKNOWN;
    }

    /**
     * Gets the launch type of this CustomFeature
     * @return
     *              The launch type of this feature
     */
    public LaunchType getType(){
        return type;
    }

    /**
     * Sets the launch type of this CustomFeature
     * @param type
     *              The launch type of this feature
     */
    @SuppressWarnings("WeakerAccess")
    public void setType(LaunchType type) {
        this.type = type;
    }

    /**
     * Sets a default icon for this feature
     * @param icon
     *              The icon for this feature
     */
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /**
     * Checks if a patient has access to this feature
     * @param patient
     *              The patient to check the security points for
     * @return
     *              Returns whether the patient has access to this feature
     */
    @Override
    public boolean isAccessibleTo(IWPPatient patient) {
        // Having no security points makes the feature visible to every patient. Otherwise any one
        // granted point is enough. Names are uppercased before the lookup.
        if (securityPoints.isEmpty()) {
            return true;
        } else {
            for (String securityPoint : securityPoints) {
                if (SessionStore.accountHasFeature(TextUtil.toUpperSafe(securityPoint), patient)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Loads the drawable for this feature
     * @param context
     *              The context this image is loading from
     * @return
     *              The drawable to be loaded for this feature
     */
    @Override
    public Drawable loadDrawable(Context context) {
        // The drawable is cached after the first success. Changing the icon later does not replace
        // a cached drawable.
        if (drawable == null) {
            PackageManager packageManager = context.getPackageManager();
            if (icon != null) {
                drawable = new BitmapDrawable(context.getResources(), icon);
            }

            // The installed app's icon is only tried for APP features without a set icon. If the
            // lookup fails, drawable stays null and is retried on the next call.
            if (drawable == null && type == LaunchType.APP) {
                try {
                    drawable = packageManager.getApplicationIcon(packageName);
                } catch (Exception e) {
                }
            }
        }

        return drawable;
    }

    /**
     * Checks to see if this CustomFeature is valid
     * @return
     *              Returns true if valid, false otherwise.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isValid() {
        // Check name & image URL
        if ((!LaunchType.STANDARD.equals(getType())) && (StringUtils.isNullOrWhiteSpace(getName()) || StringUtils.isNullOrWhiteSpace(getImageUrl())))
            return false;

        // Check link type
        switch (this.type) {
            // Any non-STANDARD feature has already failed above without a name and an image URL.
            // Each type then needs the field its launch path uses.
            case WEB:
                return !TextUtil.isEmpty(uri);
            case APP:
                return !TextUtil.isEmpty(packageName);
            case INTERNAL:
                return !TextUtil.isEmpty(packageName) && !TextUtil.isEmpty(className);
            case FDI:
                return !TextUtil.isEmpty(fdiId);
            case WEB_MODE_JUMP:
                return !TextUtil.isEmpty(webMode);
            // CONTEXTUAL_FDI and UNKNOWN are never valid; they fall through to false.
            case STANDARD:
                return activity != null;
        }
        return false;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return The corresponding Springboard feature this feature will use to replace, null if it doesn't need to replace any
     */
    @Nullable
    public SpringboardFeature getActivity() {
        return activity;
    }

    /**
     * @return true if this custom feature should be hidden from the HOMEPAGE, otherwise false
     */
    public boolean isHidden() {
        return hide;
    }

    /**
     * Sets the URI for this CustomFeature
     * @param uri
     *              The URI for this CustomFeature
     */
    @SuppressWarnings("WeakerAccess")
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Sets the package name of this CustomFeature
     * @param packageName
     *              The package name of this CustomFeature
     */
    private void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Gets the Feature Dashboard ID of this feature
     * @return
     *              The ID of this FDI feature
     */
    public String getFdiId() {
        return fdiId;
    }

    /**
     * Sets the FDI ID for this feature
     * @param fdiId
     *              The ID for this FDI feature
     */
    public void setFdiId(String fdiId) {
        this.fdiId = fdiId;
    }

    /**
     * Gets the details of this feature
     * @return
     *              The details of this feature
     */
    public String getDetails() {
        return details;
    }

    /**
     * Gets the label for this feature's image
     * @return
     *              The label for this feature's image
     */
    public String getImageLabel() {
        return imageLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CustomFeature> CREATOR = new Parcelable.Creator<CustomFeature>() {
        @Override
        public CustomFeature createFromParcel(Parcel source) {return new CustomFeature(source);}

        @Override
        public CustomFeature[] newArray(int size) {return new CustomFeature[size];}
    };

    /**
     * Sets the link type of this feature, used in conjuction with live links
     * @param linkType
     *              The link type of this feature
     */
    void setLinkType(GetExtensibleLinkResponse.LinkType linkType) {
        this.linkType = linkType;
    }

    /**
     * Sets the fallback type of this feature, used in conjuction with live links
     * @param fallbackType
     *              The fallback type of this feature
     */
    void setFallbackType(LaunchType fallbackType) {
        this.fallbackType = fallbackType;
    }

    /**
     * Configures the properties of this feature from a package URL
     * @param link
     *              The URL for the package
     */
    void configureFromPackageUrl(String link) {
        // Reset the package name and class name
        className = "";
        // className and extras are cleared first, but packageName is only replaced on success.
        // When an AssertionError is thrown, className and extras stay cleared.
        extras.clear();

        // Make sure the package name is valid
        if (StringUtils.isNullOrWhiteSpace(link)) {
            throw new AssertionError("Invalid URL as a package.");
        }

        // Get the package name and extras
        String[] nameAndExtras = link.split("&");
        // "&".split("&") gives an empty array, so a link made only of separators reaches this
        // check.
        if(nameAndExtras.length == 0){
            throw new AssertionError("The Package is missing in the URL.");
        }

        // Get the package name from all parts
        String[] nameAndVal = nameAndExtras[0].split("=");
        // "package=com.x" gives packageName "com.x". "package=" (one part) and "package=a=b"
        // (three parts) both throw.
        if(nameAndVal.length == 2 && TextUtil.toLowerSafe(nameAndVal[0]).equals("package")){
            packageName = nameAndVal[1];
        }
        else{
            throw new AssertionError("The URL for package is not in a correct format.");
        }
        // fallbackType is set before the optional parts, so a bare "package=com.x" still launches
        // as an app.
        fallbackType = LaunchType.APP;

        // Iterate through the extras to find anything provided
        int startIndex = 1;
        if(nameAndExtras.length == 1){
            return;
        }
        else if(TextUtil.toLowerSafe(nameAndExtras[1]).startsWith("class=")) {
            nameAndVal = nameAndExtras[1].split("=");
            if (nameAndVal.length == 2) {
                className = nameAndVal[1];
                startIndex = 2;
            } else {
                throw new AssertionError("The URL for package is not in a correct format.");
            }
        }

        // Get all extras from the URL
        for (int i = startIndex; i < nameAndExtras.length; ++i) {
            nameAndVal = nameAndExtras[i].split("=");

            // Put the name and extra into the extras for the package
            if (nameAndVal.length == 2) {
                extras.put(nameAndVal[0], nameAndVal[1]);
            }
        }
    }
}
