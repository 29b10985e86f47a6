/*
 * Builds a fixed organization, user and patient and stores them in the ContextProvider singleton,
 * so code under test finds a logged-in patient context. The constructor clears any earlier context
 * before storing, and the stored objects must be in place before patientContext() is called. The
 * nested classes answer every interface call with fixed values, except for the patient's URL, the
 * organization's feature set and the user's token, which tests can change.
 */
package com.brivitra.patientengagement.core;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * An organization, user and patient stored in ContextProvider, as the host stores them after login.
 */
public class TestSession {

    /**
     * These are public so tests can pass the same objects to ContextProvider lookups, as the
     * login-token test does with organization and user.
     */
    public final Organization organization = new Organization();
    public final User user = new User();
    public final Patient patient = new Patient();

    /**
     * @param interconnectUrl The patient's Interconnect url.
     * @param features        The features the organization supports.
     */
    public TestSession(String interconnectUrl, SupportedFeature... features) {
        patient.url = interconnectUrl;
        // EnumSet.of(first, rest) needs at least one element, hence the empty case. features[0] is
        // also inside the varargs array, but a set keeps one copy: passing PROVIDER_PHOTOS alone
        // yields a one-element set.
        organization.features.addAll(features.length == 0 ? EnumSet.noneOf(SupportedFeature.class) : EnumSet.of(features[0], features));
        // Clearing first drops objects left by an earlier test. Organization, user and patients
        // are stored in that order because each later call takes the earlier objects as arguments.
        ContextProvider.get().clearContext();
        ContextProvider.get().updateOrganization(organization);
        ContextProvider.get().updateUser(organization, Collections.<IPEUser>singletonList(user));
        ContextProvider.get().updatePatients(organization, user, Collections.<IPEPatient>singletonList(patient));
    }

    public PatientContext patientContext() {
        // Resolves only after the constructor has stored these same three objects.
        return ContextProvider.get().getContext(organization, user, patient);
    }

    public static class Organization implements IPEOrganization {
        /**
         * isFeatureAvailable reads this set, so features added after construction also count.
         */
        public final EnumSet<SupportedFeature> features = EnumSet.noneOf(SupportedFeature.class);

        @Override public String getIdentifier() { return "ORG1"; }
        @Override public IPETheme getTheme() { return null; }
        @Override public String getWebsiteName() { return "MyChart"; }
        @Override public String getMyChartBrandName() { return "MyChart"; }
        @Override public boolean isFeatureAvailable(SupportedFeature feature) { return features.contains(feature); }
        @Override public String getCustomString(Context context, OrganizationCustomString type, Map<String, String> params) { return null; }
        @Override public String getCustomString(Context context, OrganizationCustomString type) { return null; }
        @Override public ArrayList<String> getOrganizationAllowedHosts() { return new ArrayList<>(); }
    }

    public static class User implements IPEUser {
        /**
         * setToken overwrites this field, so a token change made by code under test is what
         * getToken returns next.
         */
        public String token = "token-1";

        @Override public String getToken(TokenType type) { return token; }
        @Override public void setToken(String value, TokenType type) { token = value; }
        @Override public String getIdentifier() { return "USER1"; }
        @Override public String getAppID() { return "app"; }
        @Override public String getDeviceID() { return "device-1"; }
        @Override public String getLocaleString() { return "en-US"; }
        @Override public boolean isTimeout() { return false; }
        @Override public IPEPatient getPatient() { return null; }
        /**
         * Every security point check passes, so no feature is withheld for this user.
         */
        @Override public boolean hasSecurityPoint(@NonNull String securityPoint) { return true; }
    }

    public static class Patient implements IPEPatient, IPEPatientIndex {
        public String url;

        @Override public String getIdentifier() { return "PAT1"; }
        @NonNull @Override public String getFullname() { return "Pat Test"; }
        @NonNull @Override public String getNickname() { return "Pat"; }
        @NonNull @Override public String getWPRID() { return "WPR1"; }
        /**
         * Only the UrlType checked here gets the stored URL; every other type gets null.
         */
        @Override public String getWebServiceUrl(UrlType type) { return type == UrlType.Interconnect ? url : null; }
        @Override public boolean hasSecurityPoint(@NonNull String securityPoint) { return true; }
        @Override public List<? extends IPEAlert> getAlerts() { return new ArrayList<>(); }
        @Override public String getNowContextId() { return null; }
        @Override public boolean isAdmitted() { return true; }
        @Override public boolean isInED() { return false; }
        /**
         * This 3 matches the /3/ segment in the request paths that the image and login-token tests
         * assert.
         */
        @Override public int getPatientIndex() { return 3; }
    }

    /**
     * Returns the same URL for every URL type. The universal identifier adds a "UCI-" prefix to
     * the id, so an id of E1 gives UCI-E1.
     */
    public static class Encounter implements IPEEncounter {
        private final String _id;
        private final String _url;

        public Encounter(String id, String url) {
            _id = id;
            _url = url;
        }

        @Override public String getIdentifier() { return _id; }
        @Override public String getUniversalIdentifier() { return "UCI-" + _id; }
        @Override public String getWebServiceUrl(UrlType urlType) { return _url; }
        @Override public List<IPEEncounterAlert> getAlerts(IPEPatient patient) { return new ArrayList<>(); }
        @Override public String getNowContext() { return "1"; }
    }
}
