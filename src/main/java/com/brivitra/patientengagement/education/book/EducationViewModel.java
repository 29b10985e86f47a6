/*
 * Loads one education chapter from a web service and exposes it as LiveData for a screen to
 * observe. A caller asks for content through getContent, keyed either by an encounter or by a
 * patient. The first call creates the LiveData and starts the matching request. Later calls return
 * the same LiveData without loading again, whatever arguments they pass. A successful response is
 * posted into the LiveData, while a failure goes to the ErrorListener if one is set when the
 * failure arrives.
 */
package com.brivitra.patientengagement.education.book;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationWebServiceFactory;
import com.brivitra.patientengagement.education.d.EducationChapter;
import com.brivitra.patientengagement.education.d.EducationResponse;

public class EducationViewModel extends ViewModel {

    private MutableLiveData<EducationChapter> contentLive;
    private ErrorListener errorListener;

    /**
     * Without an encounter no request is made, so the LiveData returned by getContent stays empty
     * and no error is reported.
     */
    private void loadContent(@NonNull String comId, @NonNull final EncounterContext encounterContext) {
        final IPEEncounter encounter = encounterContext.getEncounter();
        if (encounter == null) {
            return;
        }

        IWebService<EducationResponse> service = EducationWebServiceFactory.getInstance()
                .createEducationDetailsService(comId, encounterContext, encounter.getIdentifier(), encounter.getUniversalIdentifier());
        service.setCompleteListener(new OnWebServiceCompleteListener<EducationResponse>() {
            @Override
            public void onWebServiceComplete(EducationResponse response) {
                // postValue hands the value over to the main thread, so this works whichever
                // thread runs the callback.
                contentLive.postValue(response.getPatientEducationList());
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsError) {
                // The listener is read when the error arrives, so one registered after getContent
                // is still used as long as it is set before the failure comes back.
                if (errorListener != null) {
                    errorListener.onError(wsError);
                }
            }
        }).run();
    }

    /**
     * Same flow as the encounter variant, but the request is built from the patient context alone,
     * so there is no encounter check and the request always starts.
     */
    private void loadContent(@NonNull String comId, @NonNull final PatientContext patientContext) {
        IWebService<EducationResponse> service = EducationWebServiceFactory.getInstance()
                .createEducationDetailsByPatientService(comId, patientContext);
        service.setCompleteListener(new OnWebServiceCompleteListener<EducationResponse>() {
            @Override
            public void onWebServiceComplete(EducationResponse response) {
                contentLive.postValue(response.getPatientEducationList());
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsError) {
                if (errorListener != null) {
                    errorListener.onError(wsError);
                }
            }
        }).run();
    }

    MutableLiveData<EducationChapter> getContent(String comId, EncounterContext encounterContext) {
        // Lazy creation means loading happens at most once per ViewModel instance. A screen
        // recreated against the same ViewModel reuses the loaded chapter instead of fetching
        // again.
        if (contentLive == null) {
            contentLive = new MutableLiveData<>();
            loadContent(comId, encounterContext);
        }
        return contentLive;
    }

    MutableLiveData<EducationChapter> getContent(String comId, PatientContext patientContext) {
        if (contentLive == null) {
            contentLive = new MutableLiveData<>();
            loadContent(comId, patientContext);
        }
        return contentLive;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    interface ErrorListener {
        void onError(WebServiceFailedException wsError);
    }
}
