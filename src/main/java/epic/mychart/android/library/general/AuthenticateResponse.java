/*
 * Holds the state of one signed-in user, built from the server's XML authentication reply and
 * carried between components as a Parcel. readFromXml walks the reply and fills fields by
 * case-insensitive tag name, converting timeouts, status codes and HTML text as it goes. The
 * Parcel constructor and writeToParcel copy only a subset of those fields, and both must keep the
 * same field order. Several answers come from static session, token, locale, device and idle-timer
 * stores rather than from this object's fields, so they reflect whatever session is current. The
 * nested enums map feature names to single-bit long values and two-factor status codes to
 * constants.
 */
package epic.mychart.android.library.general;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import epic.mychart.android.library.api.user.IWPUser;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.AuthenticationService.LoginResult;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.CommunityUtils.CommunityStatus;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TicketUtil;
import epic.mychart.android.library.utilities.TicketUtil.TicketType;
import epic.mychart.android.library.utilities.TokenStore;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds properties related to a user's authentication status within the app.
 */
@SuppressWarnings("unchecked")
public class AuthenticateResponse implements IPEUser, IWPUser, IParcelable
{
    /**
     * An initial capacity of 200 with the default 0.75 load factor holds up to 150 feature names
     * before the table resizes.
     */
    private final Set<String> disabledFeatures = new HashSet<>(200);
    private final Set<String> enabledFeatures = new HashSet<>(200);
    /**
     * Can stay null when the reply has no AccountId tag; getAccountId turns that into an empty
     * string, but getIdentifier returns it unchanged.
     */
    private String accountId;
    /**
     * Defaults to true, so a reply without an IsPatient tag is treated as a patient, which in turn
     * changes isProxy, isSelfOnly and getPatient.
     */
    private boolean patient = true;
    private String homeUrl;
    /**
     * Set from the Status tag; an empty value or a name that matches no LoginResult constant
     * becomes LoginServerError.
     */
    private LoginResult serverStatus;
    private String name;
    private String legalName;
    private boolean authenticated;
    private TwoFactorStatus twoFactorStatus;
    private String twoFactorAllowedDestinations;
    private boolean allowTrustedDevices;
    private String ticket;
    private String showTerms;
    /**
     * Held in milliseconds: readFromXml multiplies the server's minute count by 60,000.
     */
    private long ticketTimeout;
    private long deviceTimeout;
    private boolean readOnlyServer;
    private boolean admitted;
    private boolean allowRxRefill;
    private boolean showNonProductionWarning;
    private boolean ined;
    /**
     * Each of these raw longs is copied unchanged from its matching Available…Features tag and
     * parcelled in year order.
     */
    private long available2011Features;
    private long available2012Features;
    private long available2013Features;
    private long available2014Features;
    private long available2015Features;
    private long available2016Features;
    private long available2017Features;
    private long available2018Features;
    private long available2019Features;
    private boolean finlandEnv;
    /**
     * Read from the Method tag as a number and used by refreshTicket to rebuild the ticket.
     */
    private TicketType tokenType;
    private String displayName;
    /**
     * Starts as an empty string, so getPhoto returns "" rather than null when the reply has no
     * Photo tag.
     */
    private String photo ="";
    /**
     * Left at NoStatus when the tag is missing or its text is not a number.
     */
    private CommunityStatus communityConsentStatus = CommunityStatus.NoStatus;
    /**
     * Both lists are filled in place by the XML reader and by the Parcel constructor, never
     * replaced.
     */
    private ArrayList<String> allowedServiceAreas = new ArrayList<>();
    private ArrayList<String> allowedHosts = new ArrayList<>();
    private String nowContextId;

    /**
     * Filled only from XML; neither the Parcel constructor nor writeToParcel touches it, so a
     * parcelled copy has it as null.
     */
    private String ssoUsernameForCache;

    /**
     * Whether the login has finished and the session is in use. Not parcelled.
     */
    private boolean sessionActive;

    /**
     * Whether the account turned off passcode and fingerprint (secondary) login, and fingerprint
     * login alone. Not parcelled.
     */
    private boolean secondaryLoginDisabled;
    private boolean biometricDisabled;

    /**
     * Whether the user is enrolled in CareCompanion
     */
    private boolean careCompanionEnrolled;

    /**
     * Leaves every field at its declared default until readFromXml or a Parcel fills it.
     */
    public AuthenticateResponse(){

    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side makes
     * every later value land in the wrong field.
     */
    public AuthenticateResponse(Parcel in) {
        // The count comes first so the array can be sized before readStringArray fills it, because
        // that read needs an array as long as the one written.
        int disabledCount = in.readInt();
        String[] disabledTempArrayList = new String[disabledCount];
        in.readStringArray(disabledTempArrayList);
        disabledFeatures.clear();
        // Duplicates cannot occur here because the data came from a Set.
        Collections.addAll(disabledFeatures, disabledTempArrayList);

        int enabledCount = in.readInt();
        String[] enabledTempArrayList = new String[enabledCount];
        in.readStringArray(enabledTempArrayList);
        enabledFeatures.clear();
        Collections.addAll(enabledFeatures, enabledTempArrayList);

        accountId = in.readString();
        homeUrl = in.readString();
        name = in.readString();
        legalName = in.readString();
        showTerms = in.readString();
        // The status travels as its string and is read back with valueOf, so that string must
        // match a LoginResult constant name or this throws.
        serverStatus = LoginResult.valueOf(in.readString());
        ticket = in.readString();
        ticketTimeout = in.readLong();
        deviceTimeout = in.readLong();
        available2011Features = in.readLong();
        available2012Features = in.readLong();
        available2013Features = in.readLong();
        available2014Features = in.readLong();
        available2015Features = in.readLong();
        available2016Features  = in.readLong();
        available2017Features = in.readLong();
        available2018Features = in.readLong();
        available2019Features = in.readLong();
        // Read back by name the same way as the server status, so the written string must name a
        // TicketType constant.
        setTokenType(TicketType.valueOf(in.readString()));

        // The length 8 and the slot order must match the array built in writeToParcel: patient,
        // readOnlyServer, admitted, allowRxRefill, showNonProductionWarning, ined, finlandEnv,
        // careCompanionEnrolled.
        boolean[] boolArray = new boolean[8];
        in.readBooleanArray(boolArray);
        int index = 0;
        patient = boolArray[index++];
        readOnlyServer = boolArray[index++];
        admitted = boolArray[index++];
        allowRxRefill = boolArray[index++];
        showNonProductionWarning = boolArray[index++];
        ined = boolArray[index++];
        finlandEnv = boolArray[index++];
        careCompanionEnrolled = boolArray[index++];

        displayName = in.readString();
        // readStringList fills the existing list from the parcel instead of creating a new one,
        // which is why the fields are initialised to empty lists.
        in.readStringList(allowedServiceAreas);
        in.readStringList(allowedHosts);

        // Any field not read here, such as authenticated, twoFactorStatus, photo and
        // communityConsentStatus, keeps its declared default in the copy.
        nowContextId = in.readString();
    }

    /**
     * Write the object to a Parcel
     * @param dest The Parcel in which the object should be written
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags){
        // The size is written ahead of each array so the Parcel constructor can allocate a
        // matching array before reading it.
        dest.writeInt(disabledFeatures.size());
        dest.writeStringArray(disabledFeatures.toArray(new String[disabledFeatures.size()]));

        dest.writeInt(enabledFeatures.size());
        dest.writeStringArray(enabledFeatures.toArray(new String[enabledFeatures.size()]));

        dest.writeString(accountId);
        dest.writeString(homeUrl);
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(showTerms);
        // Calls toString on serverStatus and later on the token type, so both must be set before
        // the object is parcelled.
        dest.writeString(serverStatus.toString());
        dest.writeString(ticket);

        dest.writeLong(ticketTimeout);
        dest.writeLong(deviceTimeout);
        dest.writeLong(available2011Features);
        dest.writeLong(available2012Features);
        dest.writeLong(available2013Features);
        dest.writeLong(available2014Features);
        dest.writeLong(available2015Features);
        dest.writeLong(available2016Features);
        dest.writeLong(available2017Features);
        dest.writeLong(available2018Features);
        dest.writeLong(available2019Features);

        dest.writeString(getTokenType().toString());

        // Packs eight flags into one array; the element order is the only thing that tells the
        // reader which flag is which.
        boolean[] boolArray = new boolean[]{
                patient, readOnlyServer, admitted,
                allowRxRefill, showNonProductionWarning, ined,
                finlandEnv, careCompanionEnrolled
        };
        dest.writeBooleanArray(boolArray);
        dest.writeString(displayName);
        dest.writeStringList(allowedServiceAreas);
        dest.writeStringList(allowedHosts);
        // nowContextId is written last and must stay last, matching the final read in the Parcel
        // constructor.
        dest.writeString(nowContextId);
    }

    /**
     * Declared with a raw Creator, which is why the class suppresses unchecked warnings; the typed
     * helpers below do the real work.
     */
    public static Parcelable.Creator<AuthenticateResponse> CREATOR= new Parcelable.Creator()
    {
        @Override
        public Object createFromParcel(Parcel parcel) {
            // Both Parcel callbacks forward to the typed helpers, so a new AuthenticateResponse is
            // built through the Parcel constructor.
            return fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return arrayOf(i);
        }

        public AuthenticateResponse fromParcel(Parcel in) {
            return new AuthenticateResponse(in);
        }

        public AuthenticateResponse[] arrayOf(int i) {
            return new AuthenticateResponse[i];
        }
    };

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag)
            throws XmlPullParserException, IOException 
    {

        // Reads one event ahead, then keeps looping while XmlUtils reports that the parser is
        // still inside endTag; each pass handles one event and advances at the bottom.
        int eventType = xpp.next();
        while (XmlUtils.isInElement(xpp, eventType, endTag)) {
            // Only start tags are acted on; text and end events, and start tags with unknown
            // names, fall through to the next read.
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lower-cased before matching, so "IsPatient" and "ispatient" hit
                // the same case.
                switch (TextUtil.toLowerCase(XmlUtils.getTagName(xpp))) {
                    case "ticket":
                        ticket = xpp.nextText();
                        break;
                    case "enabledfeatures":
                        // Clearing first makes a second EnabledFeatures block replace the earlier
                        // set instead of adding to it; the disabled set below works the same way.
                        enabledFeatures.clear();
                        parseStringSet(xpp, eventType, enabledFeatures, "EnabledFeatures");
                        break;
                    case "disabledfeatures":
                        disabledFeatures.clear();
                        parseStringSet(xpp, eventType, disabledFeatures, "DisabledFeatures");
                        break;
                    case "accountid":
                        accountId = xpp.nextText();
                        break;
                    case "homeurl":
                        homeUrl = xpp.nextText();
                        break;
                    case "ispatient":
                        patient = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "shownonproductionwarning":
                        showNonProductionWarning = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "status":
                        try {
                            String serverStatusString = xpp.nextText();
                            // An empty status is mapped to the LoginServerError name so valueOf
                            // still gets a valid constant.
                            if (TextUtil.isEmpty(serverStatusString)) {
                                serverStatusString = LoginResult.LoginServerError.toString();
                            }
                            serverStatus = LoginResult.valueOf(serverStatusString);
                        } catch (Exception e) {
                            serverStatus = LoginResult.LoginServerError;
                        }
                        break;
                    case "name":
                        name = xpp.nextText();
                        break;
                    case "legalname":
                        legalName = xpp.nextText();
                        break;
                    case "showterms":
                        showTerms = xpp.nextText();
                        break;
                    case "devicetimeout":
                        try {
                            // The server sends minutes; for example "20" becomes 20 × 60 × 1000 =
                            // 1,200,000 ms. Text that is not a number leaves the previous value in
                            // place.
                            deviceTimeout = (60l * 1000l) * Long.parseLong(xpp.nextText());
                        } catch (NumberFormatException e) {
                            // Keep the current timeout
                        }
                        break;
                    case "tickettimeout":
                        try {
                            ticketTimeout = (60l * 1000l) * Long.parseLong(xpp.nextText());
                        } catch (NumberFormatException e) {
                            // Keep the current timeout
                        }
                        break;
                    case "readonlyserver":
                        try {
                            // Boolean.parseBoolean yields true only for "true" in any case; every
                            // other text, including empty, gives false.
                            setReadOnlyServer(Boolean.parseBoolean(xpp.nextText()));
                        } catch (Exception ex) {
                            setReadOnlyServer(false);
                        }
                        break;
                    case "isadmitted":
                        admitted = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "allowrxrefill":
                        allowRxRefill = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "isined":
                        ined = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "available2011features":
                        // These parses have no catch, so non-numeric text makes readFromXml throw
                        // NumberFormatException to its caller and stops the rest of the reply from
                        // being read.
                        setAvailable2011Features(Long.parseLong(xpp.nextText()));
                        break;
                    case "available2012features":
                        setAvailable2012Features(Long.parseLong(xpp.nextText()));
                        break;
                    case "available2013features":
                        setAvailable2013Features(Long.parseLong(xpp.nextText()));
                        break;
                    case "available2014features":
                        setAvailable2014Features(Long.parseLong(xpp.nextText()));
                        break;
                    case "available2015features":
                        setAvailable2015Features(Long.parseLong(xpp.nextText()));
                        break;
                    case "available2016features":
                        setAvailable2016Features(Long.parseLong(xpp.nextText()));
                        break;
                    case "available2017features":
                        setAvailable2017Features(Long.parseLong(xpp.nextText()));
                        break;
                    case "available2018features":
                        setAvailable2018Features(Long.parseLong(xpp.nextText()));
                        break;
                    case "available2019features":
                        setAvailable2019Features(Long.parseLong(xpp.nextText()));
                        break;
                    case "twofactoralloweddestinations":
                        twoFactorAllowedDestinations = xpp.nextText();
                        break;
                    case "twofactorstatus":
                        String statusString = xpp.nextText();
                        try {
                            // A numeric code goes through getEnum, so "1" gives CodeSent and an
                            // unmatched number such as "42" gives Unknown.
                            twoFactorStatus = TwoFactorStatus.getEnum(Integer.parseInt(statusString));
                        } catch (NumberFormatException e) {
                            // Non-numeric text is taken as a constant name, so "CodeSent" also
                            // works; a name that matches no constant throws
                            // IllegalArgumentException out of this method.
                            twoFactorStatus = TwoFactorStatus.valueOf(statusString);
                        }
                        break;
                    case "allowtrusteddevices":
                        allowTrustedDevices = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "method":
                        try {
                            String method = xpp.nextText();
                            if (TextUtil.isEmpty(method)) {
                                // An empty method becomes "0", so TicketType.parse always gets a
                                // number.
                                method = "0";
                            }
                            // Every failure here is swallowed, so on bad input tokenType keeps its
                            // previous value.
                            setTokenType(TicketType.parse(Integer.parseInt(method)));
                        } catch (Exception ex) {
                        }
                        break;
                    case "displayname":
                        // The display name arrives as HTML and is stored as plain text.
                        displayName = TextUtil.fromHtmlToText(xpp.nextText());
                        break;
                    case "photo":
                        photo = xpp.nextText();
                        break;
                    case "communityconsentstatus":
                        String communityStatusString = xpp.nextText();
                        try {
                            // Only numeric codes are accepted; anything else keeps the earlier
                            // status, NoStatus by default.
                            communityConsentStatus = CommunityStatus.getEnum(Integer.parseInt(communityStatusString));
                        } catch (NumberFormatException e) {
                        }
                        break;
                    case "allowedserviceareas":
                        // Unlike the feature sets, these lists are not cleared before reading.
                        XmlUtils.readStringList(xpp, eventType, allowedServiceAreas, "allowedserviceareas");
                        break;

                    case "isfinlandenv":
                        finlandEnv = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "allowedhosts":
                        XmlUtils.readStringList(xpp, eventType, allowedHosts, "allowedhosts");
                        break;
                    case "ssousernameforcache":
                        ssoUsernameForCache = xpp.nextText();
                        break;
                    case "nowcontextid":
                        nowContextId = xpp.nextText();
                        break;
                    case "iscarecompanionenrolled":
                        careCompanionEnrolled = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "secondarylogindisabled":
                        secondaryLoginDisabled = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "biometricdisabled":
                        biometricDisabled = Boolean.parseBoolean(xpp.nextText());
                        break;
                }
            }
            // Advancing here, after the switch, means tags consumed by nextText or the list
            // readers are not processed a second time.
            eventType = xpp.next();
        }
    }

    /**
     * Rebuilds the ticket for this object.
     */
    public void refreshTicket() {
        // Rebuilds the ticket from the current ticket and token type, so it should run after
        // readFromXml has set both.
        setTicket(TicketUtil.buildTicket(getTicket(), getTokenType()));
    }

    private int parseStringSet(XmlPullParser xpp, int eventType, Set<String> stringToAdd, String tag)
            throws XmlPullParserException, IOException {
        // Passes the start-tag event and the end tag name on to XmlUtils, which adds each entry to
        // the given set.
        return XmlUtils.readStringSet(xpp, eventType, stringToAdd, tag);
    }

    /**
     * @return account ID
     */
    @Override
    public String getAccountId() {
        if (accountId == null) {
            // Gives callers an empty string instead of null when no account ID has been read.
            return "";
        }
        return accountId;
    }

    /**
     * @return Set of enabled features
     */
    @NonNull
    public Set<String> getEnabledFeatures() {
        // Returns the field itself, not a copy, so changes made by a caller affect this object and
        // hasSecurityPoint.
        return enabledFeatures;
    }

    /**
     * @return Set of disabled features
     */
    @NonNull
    public Set<String> getDisabledFeatures() {
        return disabledFeatures;
    }

    /**
     * @return home URL
     */
    public String getHomeUrl() {
    	return homeUrl;
    }

    /**
     * @return LoginResult object
     */
    public LoginResult getServerStatus() {
        return serverStatus;
    }

    /**
     * @param sessionActive True once the login has finished and the session is in use.
     */
    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    /**
     * @return True once the login has finished and the session is in use.
     */
    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * @return The account's login settings for the server: whether secondary and fingerprint
     * login are turned off.
     */
    public WebServer.AccountSettings getAccountSettings() {
        // Builds a new settings object on each call from the two XML-only flags, which are not
        // parcelled.
        return new WebServer.AccountSettings(secondaryLoginDisabled, biometricDisabled);
    }

    /**
     * @return The user's nickname: the display name the user chose.
     */
    public String getNickname() {
        return displayName;
    }

    /**
     * @return The name shown under the user's preferred name: the legal name.
     */
    public String getSecondaryName() {
        return legalName;
    }

    /**
     * @return True if the user is a patient (has access to the own record).
     */
    public boolean hasSelfAccess() {
        // Same answer as isPatient, exposed under the name used for record access.
        return isPatient();
    }

    /**
     * @return True if the user may access at least one patient's record.
     */
    public boolean hasPatientAccess() {
        // Counts accounts in the static SessionStore, not anything held by this object.
        return SessionStore.getAccountCount() > 0;
    }

    /**
     * @return True if the user accesses another person's record (is a proxy).
     */
    public boolean isProxy() {
        // The user's own account counts as one only when the user is a patient. For a patient with
        // 2 accounts, 2 > 1 gives true; for a non-patient with 1 account, 1 > 0 gives true; for a
        // patient with only 1 account, 1 > 1 gives false.
        return SessionStore.getAccountCount() > (isPatient() ? 1 : 0);
    }

    /**
     * @return True if the user accesses only the own record.
     */
    public boolean isSelfOnly() {
        // True only for a patient whose session holds exactly one account, the user's own.
        return isPatient() && SessionStore.getAccountCount() == 1;
    }

    /**
     * @return Name of the user
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return Legal name of the user
     */
    public String getLegalName() {
        return legalName;
    }

    /**
     * @return TwoFactorStatus object
     */
    public TwoFactorStatus getTwoFactorStatus() {
        return twoFactorStatus;
    }

    /**
     * @return allowed two-factor destinations
     */
    public String getTwoFactorAllowedDestinations() {
        return twoFactorAllowedDestinations;
    }

    /**
     * @return whether trusted devices are allowed
     */
    public boolean isAllowTrustedDevices() {
        return allowTrustedDevices;
    }

    /**
     * Update ticket.
     * @param ticket The new ticket.
     */
    private void setTicket(String ticket) {
        // Private, so the ticket changes only through readFromXml and refreshTicket.
        this.ticket = ticket;
    }

    /**
     * @return ticket from the server
     */
    public String getTicket() {
        return ticket;
    }

    /**
     * @return show terms value from the server
     */
    public String getShowTerms() {
        return showTerms;
    }

    /**
     * @return true if the logged-in user is a patient; false otherwise
     */
    public boolean isPatient() {
        return patient;
    }

    /**
     * @param authenticated Authentication status for the user.
     */
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * @return Authentication status for the user.
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * @return ticket timeout in milliseconds
     */
    public long getTicketTimeout() {
        // Zero until a TicketTimeout tag with a number has been read, or after unparcelling the
        // value that was written.
        return ticketTimeout;
    }

    /**
     * @return device timeout in milliseconds
     */
    public long getDeviceTimeout()
    {
        return deviceTimeout;
    }

    /**
     * Sets whether server is readonly or not.
     * @param readonly Whether server is readonly or not.
     */
    private void setReadOnlyServer(boolean readonly)
    {
        readOnlyServer = readonly;
    }

    /**
     * @return true if server is readonly; false otherwise
     */
    public boolean isReadOnlyServer()
    {
        return readOnlyServer;
    }

    /**
     * @return true if user is admitted, false otherwise
     */
    boolean isAdmitted() {
        return admitted;
    }

    /**
     * @return true if Rx refill is allowed, false otherwise
     */
    public boolean isAllowRxRefill() {
        return allowRxRefill;
    }

    public boolean isInED() {
        return ined;
    }

    /**
     * @return true if a non-production warning should be shown
     */
    public boolean isShowNonProductionWarning() {
        return showNonProductionWarning;
    }

    /**
     * @return allowed service areas
     */
    public ArrayList<String> getAllowedServiceAreas() {
        return allowedServiceAreas;
    }

    /**
     * @return true if the server is a Finland environment
     */
    public boolean isFinlandEnv() {
        return finlandEnv;
    }

    /**
     * @return 2011 features available to user
     */
    public long getAvailable2011Features() {
        return available2011Features;
    }

    /**
     * @return 2012 features available to user
     */
    public long getAvailable2012Features() {
        return available2012Features;
    }

    /**
     * @return 2013 features available to user
     */
    public long getAvailable2013Features() {
        return available2013Features;
    }

    /**
     * @return 2014 features available to user
     */
    public long getAvailable2014Features() {
        return available2014Features;
    }

    /**
     * @return 2015 features available to user
     */
    public long getAvailable2015Features() {
        return available2015Features;
    }

    /**
     * Updates the available 2011 features for the user
     *
     * @param available2011Features new 2011 feature list value
     */
    private void setAvailable2011Features(long available2011Features) {
        this.available2011Features = available2011Features;
    }

    /**
     * Updates the available 2012 features for the user
     *
     * @param available2012Features new 2012 feature list value
     */
    private void setAvailable2012Features(long available2012Features) {
        this.available2012Features = available2012Features;
    }

    /**
     * Updates the available 2013 features for the user
     *
     * @param available2013Features new 2013 feature list value
     */
    private void setAvailable2013Features(long available2013Features) {
        this.available2013Features = available2013Features;
    }

    /**
     * @return 2016 features available to user
     */
    public long getAvailable2016Features() {
        return available2016Features;
    }

    /**
     * Updates the available 2014 features for the user
     *
     * @param available2014Features new 2014 feature list value
     */
    private void setAvailable2014Features(long available2014Features) {
        this.available2014Features = available2014Features;
    }

    /**
     * Updates the available 2015 features for the user
     *
     * @param available2015Features new 2015 feature list value
     */
    private void setAvailable2015Features(long available2015Features) {
        this.available2015Features = available2015Features;
    }

    /**
     * @return 2017 features available to user
     */
    public long getAvailable2017Features() {
        return available2017Features;
    }

    /**
     * Updates the available 2016 features for the user
     *
     * @param available2016Features new 2016 feature list value
     */
    private void setAvailable2016Features(long available2016Features) {
        this.available2016Features = available2016Features;
    }

    /**
     * Updates the available 2017 features for the user
     *
     * @param available2017Features new 2017 feature list value
     */
    private void setAvailable2017Features(long available2017Features) {
        this.available2017Features = available2017Features;
    }

    public long getAvailable2018Features() {
        return available2018Features;
    }

    private void setAvailable2018Features(long available2018Features) {
        this.available2018Features = available2018Features;
    }

    public long getAvailable2019Features() {
        return available2019Features;
    }

    private void setAvailable2019Features(long available2019Features) {
        this.available2019Features = available2019Features;
    }


    public TicketType getTokenType() {
        return tokenType;
    }

    private void setTokenType(TicketType tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * @return user's display name from MyChart
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return user's now context ID
     */
    public String getNowContextId() {
        return nowContextId;
    }

    /**
     * @return The user's MyChart photo.
     */
    String getPhoto() {
        return photo;
    }

    /**
     * @return {@link CommunityStatus} that indicates the status of the Community consent flow
     */
    public CommunityStatus getCommunityConsentStatus() {
        return communityConsentStatus;
    }

    /**
     * @return List of allowed hosts
     */
    public ArrayList<String> getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * @return SSO username to cache
     */
    public String getSsoUsernameForCache() {
        return ssoUsernameForCache;
    }

    public boolean isCareCompanionEnrolled() {
        return careCompanionEnrolled;
    }

    @Override
    public boolean hasSecurityPoint(@NonNull final String securityPoint) {
        // The security point is upper-cased before the lookup, so a match needs the enabled
        // feature stored in upper case: "messages" matches only the entry "MESSAGES".
        return getEnabledFeatures().contains(securityPoint.toUpperCase());
    }

    @Override
    public String getIdentifier() {
        // Unlike getAccountId, this returns null when no account ID was read.
        return accountId;
    }

    @Nullable
    @Override
    public IPEPatient getPatient() {
        if (isPatient()) {
            // Depends on the patient's own account being stored at index 0 of SessionStore.
            return SessionStore.getAccount(0);
        }
        return null;
    }

    /**
     * Gets the MyChart token for the specified type
     * @param tokenType The token type to get
     * @return The token, or null for other token types
     */
    @Override
    public String getToken(final TokenType tokenType){
        // The token is read from TokenStore rather than from this object's ticket field; every
        // other token type gives null.
        if (tokenType == TokenType.MyChart) {
            return TokenStore.getMyChartToken();
        }
        return null;
    }

    /**
     * Sets the MyChart token for this patient session
     * @param token The token value
     * @param tokenType The token type that this value represents
     */
    @Override
    public void setToken(final String token, final TokenType tokenType){
        if (StringUtils.isNullOrWhiteSpace(token)) {
            // Null, empty or whitespace-only tokens are ignored and nothing is stored.
            return;
        }

        String ticket = token;
        // When a method is selected in the session, the token is wrapped into a ticket for that
        // method; the stored method must be a numeric string, or Integer.valueOf throws. Without a
        // selected method, the raw token is stored.
        if (!TextUtil.isEmpty(SessionStore.getSelectedMethod())) {
            TicketType method = TicketType.parse(Integer.valueOf(SessionStore.getSelectedMethod()));
            ticket = TicketUtil.buildTicket(token, method);
        }
        // The result goes into SessionStore under "keep_sTicket", not into this object's ticket
        // field. Restarting the timeout timer then treats the token change as session activity.
        SessionStore.put("keep_sTicket", ticket);
        SessionTimeoutTimer.restartTimer();
    }

    @Override
    public String getLocaleString(){
        return LocaleUtil.getLocaleString();
    }

    @Override
    public String getDeviceID(){
        return DeviceCredentialStore.getOrCreateDeviceId();
    }

    @Override
    public String getAppID(){
        return MyChartManager.getAppId();
    }

    @Override
    public boolean isTimeout() {
        return IdleTimerManager.isTimedOut();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /////////////////////////////////////////////
    // Property Enums.
    ////////////////////////////////////////////

    /**
     * MyChart User Features
     */
    public enum UserFeature {
        /**
         * Every value in this enum and the other feature enums is a single distinct bit, so a
         * value can be tested against a long mask with (mask & getValue()) != 0. Some bits are
         * skipped here, for example 0x800 and 0x2000.
         */
        LOGOUT (0x1),
        SENT_MESSAGES (0x2),
        MO_BILLING (0x4),
        COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS(0x8),
        MYC3_NOTIFICATION_SETTINGS(0x10),
        ON_MY_WAY(0x20),
        MO_SYMPTOMCHECKER(0x40),
        RECENT_ENCOUNTER_ALERT(0x80),
        MO_LETTERS(0x100),
        WEB_ONLY_ALERT_JUMP(0x200),
        TREATMENT_TEAM(0x400),
        EDUCATION(0x1000),
        HAPPENING_SOON(0x4000),
        NEW_EMAIL_VALIDATE_API(0x8000),
        PHARMACY_FILTERING(0x10000),
        ENCOUNTER_PROBLEM_LIST(0x20000),
        NPP_MOBILE_OPTIMIZED_JUMP(0x40000),
        ENCOUNTERSPECIFIC_MEDICATIONS(0x80000),
        ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD(0x100000),
        XORG_TELEHEALTH (0x200000),
        MO_HAPPYTOGETHER(0x400000),
        MO_PREMIUM_BILLING(0x800000),
        MO_DIRECT_URL(0x1000000),
        MYCVC_TIMEZONE_CUSTOMIZATION(0x2000000);

        /**
         * Holds the bit for the constant; getValue returns it unchanged.
         */
        long _value;

        UserFeature(final long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * MyChart Feature Security Points
     */
    public enum MyChartFeature {
        MESSAGE_VIEWERS (0x02),
        GEOLOCATION_SIGNIN (0x04),
        VISIT_GUIDE (0x08),
        APPOINTMENT_FDI_LINKS(0x10),
        H2G_ENABLED (0x20),
        PASSWORD_SERVICES(0x40),
        EXTERNALBILLINGPAGE (0x80),
        CARETEAM_SCHEDULING (0x100),
        PATIENT_ESTIMATES (0x200),
        MARK_HMTOPIC_COMPLETE (0x800),
        MED_LEVEL_COMMENTS(0x1000),
        MYC3_PERSONALIZATION(0x2000),
        TODO(0x4000),
        EVISIT(0x8000),
        CAMPAIGNS(0x10000),
        SHARE_EVERYWHERE(0x20000),
        GOOGLE_FIT(0x40000),
        TICKET_SCHEDULING(0x80000);


        long _value;

        MyChartFeature(final long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Six bits from 0x1 to 0x20 with no gaps, one per constant.
     */
    public enum AccessFeature {
        CustomFeatures(0x1),
        PatientEnteredFlowsheets(0x2),
        GetMedications(0x4),
        AutoWaitList(0x8),
        Insurance(0x10),
        GoogleFitMultiRow(0x20);

        long _value;

        AccessFeature(final long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * MyChart Preference Features
     */
    public enum PreferenceFeature {
        PUSH_NOTIFICATIONS(0x01),
        CLINICAL_INFO (0x02),
        PREFERENCES_EDIT(0x04),
        ALERTS (0x08),
        SPLIT_MESSAGES (0x10),
        TEST_RESULTS_LIST (0x20),
        PROVIDER_PHOTOS (0x100),
        GET_PREFERENCES (0x200),
        PATIENT_FRIENDLY_NAME(0x400);

        long _value;

        private PreferenceFeature(final long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * MyChart Patient Feature Security Points
     */
    public enum PatientFeature {
        /**
         * Bits 0x02, 0x8000 and 0x40000 are not assigned in this enum.
         */
        SCREENINGS (0x01),
        TwoFactorOptIn (0x04),
        MO_DOCUMENT_CENTER(0x08),
        MO_MEDICATIONS(0x10),
        HMScheduling(0x20),
        CUSTOMER_SERVICE_MESSAGES(0x40),
        PANEL_APPOINTMENTS(0x80),
        Patient_Created_Task(0x100),
        PushNotificationDeepLink(0x200),
        TODO_PROGRESS(0x400),
        NewCommunityConnectionAlert(0x800),
        H2GActions(0x1000),
        MYC3_TASK_TYPE_NOTIFICATIONS(0x2000),
        H2GPPR2D2(0x4000),
        UPCOMING_ED_VISITS(0x10000),
        TREATMENT_TEAM(0x20000),
        PAST_ADMISSIONS(0x80000),
        H2GAffiliateBranding(0x100000),
        H2GPP_ASYN_LOADING(0x200000);

        long _value;

        private PatientFeature(final long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    public enum WebFeature {
        MobileOptimizedWeb(0x1),
        CheckMessageReply(0x2),
        NonPatientBilling(0x4);

        long _value;

        private WebFeature(final long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /** Maps the corresponding TwoFactorStatus data from the server */
    public enum TwoFactorStatus {
        /**
         * Each constant carries the integer code the server sends in the TwoFactorStatus tag; 0 to
         * 8 map one-to-one.
         */
        Unknown(0),
        CodeSent(1),
        NotRequired(2),
        NoDestinations(3),
        InvalidDestination(4),
        Disabled(5),
        MustChooseDestination(6),
        CouldNotObtainLock(7),
        EnrollmentRequired(8);

        private final int _value;

        TwoFactorStatus(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Finds the constant by a linear scan of values(). Codes outside 0 to 8 return Unknown
         * instead of throwing, which readFromXml relies on for numeric input.
         */
        public static TwoFactorStatus getEnum(int value) {
            for(TwoFactorStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return Unknown;
        }
    }
}
