package com.brivitra.patientengagement.core.session;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

/**
 * Information about an Organization, and a piece of a session context.
 */
public interface IPEOrganization  {
     /**
     * Enumeration listing all keys for Organization-specific customized text used by the Workflow framework.
     */
    enum OrganizationCustomString {
        ShareEverywhereAdditionalText,
        TestResultsPreText,
        TestResultsPostText,
        ListSeparatorPrimary,
        MedicationsHospitalAdmissionBannerText,
        MedicationsHospitalAdmissionBannerProxyText,
        TestResults,
        Medications,
        Questionnaires,
        EVisitName
    }

    /**
     * Gets the Epic identifier for the organization, as it is known by the Epic backend.
     *
     * @return the Epic identifier
     */
    String getIdentifier();

    /**
     * Gets the organization's theme.
     *
     * @return the theme
     */
    IPETheme getTheme();

    /**
     * Retrieves the web address for the organization
     * @return a string which is the public web address
     */
    String getWebsiteName();

    /**
     * Gets the name the organization uses for MyChart.
     *
     * @return A string representing the MyChart brand name for the organization.
     */
    String getMyChartBrandName();

    /**
     * Checks whether an optional feature is available for the organization.
     *
     * @param feature The enumeration describing the particular feature
     * @return {@code true} if the feature is available, {@code false} otherwise.
     */
    boolean isFeatureAvailable(SupportedFeature feature);

    /**
     * Looks up the organization's text for the given key. The Context gives access to app
     * resources, and params supplies named values for the text.
     */
    String getCustomString(Context context, OrganizationCustomString customStringType, Map<String, String> params);

    /**
     * Same lookup as above, with no parameters.
     */
    String getCustomString(Context context, OrganizationCustomString customStringType);

    /**
     * Returns the hosts the organization allows, as a mutable ArrayList rather than a plain List.
     */
    ArrayList<String> getOrganizationAllowedHosts();
}
