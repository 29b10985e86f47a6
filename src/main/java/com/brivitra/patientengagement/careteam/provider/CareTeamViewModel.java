/*
 * Caches one LiveData of ProviderListFilter per patient context and per encounter context, so
 * screens that ask again for the same context share a single result. The public getters create the
 * cache entry and start a web request only the first time a context is seen. The private load
 * methods pick the endpoint, and on success the setters publish a new ProviderListFilter into that
 * entry. Failures never touch the LiveData and are reported only to the ErrorCallback passed with
 * the first request.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.careteam.ProviderWebServices;
import com.brivitra.patientengagement.careteam.ProviderWebService;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashMap;
import java.util.Map;

public class CareTeamViewModel extends ViewModel {

    /**
     * Both maps are created lazily and use the equals and hashCode of the context types as keys.
     * Entries are never removed, so each context is loaded at most once for the life of this
     * ViewModel.
     */
    private Map<PatientContext, MutableLiveData<ProviderListFilter>> patientProviders;
    private Map<EncounterContext, MutableLiveData<ProviderListFilter>> encounterProviders;

    /**
     * Re-creates the map or the entry if it is absent, so the result always has somewhere to go.
     * LiveData.setValue is only allowed on the main thread, so the completion listeners that reach
     * this method must be called there.
     */
    private void setEncounterValue(@NonNull EncounterContext encounterContext, @NonNull ProviderListFilter value) {
        if (encounterProviders == null) {
            encounterProviders = new HashMap<>();
        }
        if (!encounterProviders.containsKey(encounterContext)) {
            encounterProviders.put(encounterContext, new MutableLiveData<ProviderListFilter>());
        }
        encounterProviders.get(encounterContext).setValue(value);
    }

    /**
     * Same steps as setEncounterValue, applied to the patient map.
     */
    private void setPatientValue(@NonNull PatientContext patientContext, @NonNull ProviderListFilter value) {
        if (patientProviders == null) {
            patientProviders = new HashMap<>();
        }
        if (!patientProviders.containsKey(patientContext)) {
            patientProviders.put(patientContext, new MutableLiveData<ProviderListFilter>());
        }
        patientProviders.get(patientContext).setValue(value);
    }

    private void loadEncounterProviders(@NonNull final Context context, @NonNull final EncounterContext encounterContext, @Nullable final ErrorCallback errorCallback) {
        // Without an encounter there is nothing to request, so the caller receives a
        // RequestParsingError. The empty LiveData already placed in the map by
        // getEncounterProviders stays empty, and later calls for this context do not retry.
        if (encounterContext.getEncounter() == null) {
            if (errorCallback != null) {
                errorCallback.onFailure(new WebServiceFailedException(WebServiceExceptionType.RequestParsingError, "IPEEncounter is required."));
            }
            return;
        }
        IWebService webservice;
        OnWebServiceErrorListener errorListener;
        // Organizations that have the TREATMENT_TEAM_2019 feature use getEncounterProviders. All
        // others, including a null organization, use getEncounterProviders2018. The two branches
        // differ only in their request and response types.
        if (encounterContext.getOrganization() != null &&
                encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM_2019)) {
            webservice = ProviderWebServices.getInstance().getEncounterProviders(encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getUniversalIdentifier(), true)
                                .setCompleteListener(new OnWebServiceCompleteListener<ProviderWebService.EncounterProvidersResponse>() {
                                    @Override
                                    public void onWebServiceComplete(ProviderWebService.EncounterProvidersResponse response) {
                                        // A null response, or one without a providers array,
                                        // counts as an unknown error and leaves the LiveData
                                        // unchanged.
                                        if (response != null && response.getProviders() != null) {
                                            setEncounterValue(encounterContext, new ProviderListFilter(context, response.getProviders()));
                                        } else if (errorCallback != null){
                                            errorCallback.onFailure(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                                        }
                                    }
                                });
            errorListener = new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    if (errorCallback != null) errorCallback.onFailure(ex);
                }
            };
        } else {
            webservice = ProviderWebServices.getInstance().getEncounterProviders2018(encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getUniversalIdentifier(), true)
                                .setCompleteListener(new OnWebServiceCompleteListener<ProviderWebService.EncounterProvidersResponse2018>() {
                                    @Override
                                    public void onWebServiceComplete(ProviderWebService.EncounterProvidersResponse2018 response) {
                                        if (response != null && response.getProviders() != null) {
                                            setEncounterValue(encounterContext, new ProviderListFilter(context, response.getProviders()));
                                        } else if (errorCallback != null){
                                            errorCallback.onFailure(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                                        }
                                    }
                                });
            errorListener = new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    if (errorCallback != null) errorCallback.onFailure(ex);
                }
            };
        }

        // The error listener is attached after either branch, so both requests share the same send
        // step.
        webservice.setErrorListener(errorListener).run();
    }

    private void loadPatientProviders(@NonNull final Context context, @NonNull final PatientContext patientContext, @Nullable final ErrorCallback errorCallback) {
        // Requests the patient's providers with two empty string arrays. A response with providers
        // replaces the value of this context's entry.
        ProviderWebServices.getInstance().getProviders(patientContext, new String[0], new String[0], true)
                .setCompleteListener(new OnWebServiceCompleteListener<ProviderWebService.ProvidersResponse>() {
                    @Override
                    public void onWebServiceComplete(ProviderWebService.ProvidersResponse response) {
                        if (response != null && response.getProviders() != null) {
                            setPatientValue(patientContext, new ProviderListFilter(context, response.getProviders()));
                        } else if (errorCallback != null){
                            errorCallback.onFailure(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        if (errorCallback != null) errorCallback.onFailure(ex);
                    }
                })
                .run();
    }

    /**
     * Only the first call for a context starts a load and uses its errorCallback. Later calls
     * return the same LiveData, whether it already holds a value or is still empty, and their
     * errorCallback is ignored. For example, two screens observing one encounter cause a single
     * request.
     */
    public @NonNull LiveData<ProviderListFilter> getEncounterProviders(@NonNull Context context, @NonNull EncounterContext encounterContext, @Nullable ErrorCallback errorCallback) {
        if (encounterProviders == null) {
            encounterProviders = new HashMap<>();
        }
        if (!encounterProviders.containsKey(encounterContext)) {
            encounterProviders.put(encounterContext, new MutableLiveData<ProviderListFilter>());
            loadEncounterProviders(context, encounterContext, errorCallback);
        }
        return encounterProviders.get(encounterContext);
    }

    /**
     * The patient counterpart of getEncounterProviders, with the same once-per-context rule.
     */
    public @NonNull LiveData<ProviderListFilter> getPatientProviders(@NonNull Context context, @NonNull PatientContext patientContext, @Nullable ErrorCallback errorCallback) {
        if (patientProviders == null) {
            patientProviders = new HashMap<>();
        }
        if (!patientProviders.containsKey(patientContext)) {
            patientProviders.put(patientContext, new MutableLiveData<ProviderListFilter>());
            loadPatientProviders(context, patientContext, errorCallback);
        }
        return patientProviders.get(patientContext);
    }

    /**
     * Receives request failures, the missing-encounter case, and responses without providers.
     */
    public interface ErrorCallback {
        void onFailure(WebServiceFailedException ex);
    }
}
