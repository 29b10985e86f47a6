/*
 * Declares five provider requests as annotated methods. Each pairs a namespace year, a service
 * category and a URI template starting with a {PatientIndex} placeholder, plus named parameters.
 * Two encounter calls appear twice, once in the 2019 namespace and once with a 2018 suffix. The
 * two bio calls share one response type, while the two provider list calls differ, returning
 * CareTeamMember or AboutMeProfile arrays. The nested response classes are Gson targets whose
 * single field maps to the Providers or Provider key and stays null when that key is absent.
 */
package com.brivitra.patientengagement.careteam;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.careteam.provider.AboutMeProfile;
import com.brivitra.patientengagement.careteam.provider.CareTeamMember;
import com.brivitra.patientengagement.careteam.provider.CareTeamMemberBio;
import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;
import com.google.gson.annotations.SerializedName;

/**
 * Web service interface for getting providers
 */
public interface ProviderWebService {

    /**
     * Gets information of a provider
     * @param encounterContext The encounter context
     * @param nowNumber The CSN associated with the encounter
     * @param uci The UCI associated with the encounter
     * @param providerId The ID of the provider in question
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviderBioDetails")
    IWebService<ProviderBioResponse> getProviderBioDetails(@Context EncounterContext encounterContext, @Parameter(name = "NowEncounterCSN") String nowNumber,
                                                           @Parameter(name = "NowEncounterUCI")String uci, @Parameter(name = "ProviderID") String providerId);

    /**
     * Takes the same parameters as the bio call, except that a boolean flag replaces ProviderID;
     * the response carries CareTeamMember entries.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviders")
    IWebService<EncounterProvidersResponse> getEncounterProviders(@Context EncounterContext encounterContext, @Parameter(name = "NowEncounterCSN") String nowNumber,
                                                                  @Parameter(name = "NowEncounterUCI")String uci, @Parameter(name = "ShouldGetRTLSProviders") boolean shouldGetRTLSProviders);

    /**
     * The only request that takes a PatientContext instead of an encounter, and the only one in
     * the 2016 namespace. Sources and Actions may be null, and the showExternal key is lowercase,
     * unlike the rest.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2016, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/ClinicalInfo/GetProviders")
    IWebService<ProvidersResponse> getProviders(@Context PatientContext patientContext, @Nullable @Parameter(name = "Sources") String[] sources,
                                                @Nullable @Parameter(name = "Actions")String[] actions, @Parameter(name = "showExternal") boolean showExternal);

    /**
     * Same signature and template as getProviderBioDetails, differing only in the namespace, so
     * both parse into ProviderBioResponse.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviderBioDetails")
    IWebService<ProviderBioResponse> getProviderBioDetails2018(@Context EncounterContext encounterContext, @Parameter(name = "NowEncounterCSN") String nowNumber,
                                                           @Parameter(name = "NowEncounterUCI")String uci, @Parameter(name = "ProviderID") String providerId);

    /**
     * Mirrors getEncounterProviders in the 2018 namespace but parses into
     * EncounterProvidersResponse2018, whose entries are AboutMeProfile rather than CareTeamMember.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviders")
    IWebService<EncounterProvidersResponse2018> getEncounterProviders2018(@Context EncounterContext encounterContext, @Parameter(name = "NowEncounterCSN") String nowNumber,
                                                                  @Parameter(name = "NowEncounterUCI")String uci, @Parameter(name = "ShouldGetRTLSProviders") boolean shouldGetRTLSProviders);


    /**
     * Nested classes in an interface are implicitly public and static, so callers refer to them as
     * ProviderWebService.ProvidersResponse and so on.
     */
    class ProvidersResponse {
        @SerializedName("Providers")
        @Nullable private CareTeamProvider[] providers;

        /**
         * Gets the providers
          * @return The providers
         */
        @Nullable
        public CareTeamProvider[] getProviders() {
            // Returns the array itself, not a copy; the value is null when the response had no
            // Providers key.
            return providers;
        }
    }

    /**
     * Shares the Providers key with the other list responses; only the element type differs.
     */
    class EncounterProvidersResponse2018 {
        @SerializedName("Providers")
        @Nullable private AboutMeProfile[] providers;

        /**
         * Gets the providers
         * @return The providers
         */
        @Nullable
        public AboutMeProfile[] getProviders() {
            return providers;
        }
    }

    class EncounterProvidersResponse {
        @SerializedName("Providers")
        @Nullable private CareTeamMember[] providers;

        /**
         * Gets the providers
         * @return The providers
         */
        @Nullable
        public CareTeamMember[] getProviders() {
            return providers;
        }
    }

    /**
     * Wraps one provider rather than an array, under the singular Provider key.
     */
    class ProviderBioResponse {

        @SerializedName("Provider")
        @Nullable private CareTeamMemberBio provider;

        /**
         * Gets the provider
         * @return The provider
         */
        @Nullable
        public CareTeamMemberBio getProvider() {
            return provider;
        }

    }
}
