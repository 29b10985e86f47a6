/*
 * Fetches and caches education-title lists, keyed by encounter context or patient context. The
 * first getTitles call for a context creates an empty MutableLiveData, stores it in the matching
 * map and starts a web-service request. Later calls return the same LiveData without fetching
 * again. When a request completes, its result is posted into the stored LiveData. Failures and
 * lookups that find no stored entry go to the single registered ErrorListener.
 */
package com.brivitra.patientengagement.education.titles;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationWebServiceFactory;
import com.brivitra.patientengagement.education.d.EducationLookupResponse;
import com.brivitra.patientengagement.education.d.ElementList;

import java.util.HashMap;
import java.util.Map;

public class EducationTitlesViewModel extends ViewModel {

    public interface ErrorListener {
        void onError(WebServiceFailedException error);
    }

    /**
     * Lookups use the context classes' equals and hashCode. Entries are only added in the shown
     * code, so each context's LiveData lives as long as this view model.
     */
    private Map<PatientContext, MutableLiveData<ElementList>> patientTitles = new HashMap<>();
    private Map<EncounterContext, MutableLiveData<ElementList>> encounterTitles = new HashMap<>();

    /**
     * Only one listener is held. Each setErrorListener call replaces the previous one.
     */
    private ErrorListener errorListener;

    private void fetchEncounterTitles(final EncounterContext encounterContext) {

        IPEEncounter encounter = encounterContext.getEncounter();
        // Without an encounter no request is made, so the LiveData stored for this context never
        // receives a value.
        if (encounter == null) {
            return;
        }

        EducationWebServiceFactory.getInstance().createEducationTitlesService(
                encounterContext,
                encounter.getIdentifier(),
                encounter.getUniversalIdentifier()
        ).setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object result) {
                onTitlesLoaded((EducationLookupResponse)result);
            }

            public void onTitlesLoaded(EducationLookupResponse result) {
                // The map entry is put before the fetch starts, so this lookup normally finds it.
                // A missing entry is reported as an error with a null exception.
                MutableLiveData liveData = encounterTitles.get(encounterContext);
                if (liveData == null) {
                    if (errorListener != null) {
                        errorListener.onError(null);
                    }
                }
                else {
                    // postValue can be called from any thread, and observers receive the value on
                    // the main thread.
                    liveData.postValue(result.getPatientEducationList());
                }
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        }).run();
    }

    private void fetchPatientTitles(@NonNull final PatientContext patientContext) {
        EducationWebServiceFactory.getInstance().createEducationTitlesByPatientService("", patientContext).setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object result) {
                onTitlesLoaded((EducationLookupResponse)result);
            }

            public void onTitlesLoaded(EducationLookupResponse result) {
                MutableLiveData liveData = patientTitles.get(patientContext);
                if (liveData == null) {
                    if (errorListener != null) {
                        errorListener.onError(null);
                    }
                }
                else {
                    liveData.postValue(result.getPatientEducationList());
                }
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        }).run();
    }

    @NonNull
    public LiveData<ElementList> getTitlesForEncounter(@NonNull EncounterContext encounterContext) {
        MutableLiveData<ElementList> result = encounterTitles.get(encounterContext);
        // Creating and storing the LiveData before fetching ensures the completion callback can
        // find it, even if the request finishes at once. It also ensures a second call for the
        // same context does not start a second request.
        if (result == null) {
            result = new MutableLiveData<>();
            encounterTitles.put(encounterContext, result);
            fetchEncounterTitles(encounterContext);
        }
        return result;
    }

    @NonNull
    public LiveData<ElementList> getTitlesForPatient(@NonNull PatientContext patientContext) {
        MutableLiveData<ElementList> result = patientTitles.get(patientContext);
        if (result == null) {
            result = new MutableLiveData<>();
            patientTitles.put(patientContext, result);
            fetchPatientTitles(patientContext);
        }
        return result;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }
}
