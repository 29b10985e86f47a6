package epic.mychart.android.library.api.extensibility;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.springboard.FeatureService;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse;

import java.util.Map;

/**
 * The interface for FDI extensibility.
 */
public class WPAPIFDILink {
    private WPAPIFDILink() {}

    /**
     * Retrieves an FDI link.
     *
     * @param patient Patient to retrieve the FDI link for.
     * @param linkName The FDI link name.
     * @param listener The interface to be notified of callbacks.
     *
     * @return An {@link AsyncTask} for retrieving the FDI link.
     */
    public static AsyncTask getUrlString(@NonNull IWPPatient patient, @NonNull String linkName, @NonNull final IWPOnGetFDILink listener) {
        // This overload is the same request with no additional parameters.
        return getUrlString(patient, linkName, null, listener);
    }

    /**
     * Retrieves an FDI link.
     *
     * @param patient Patient to retrieve the FDI link for.
     * @param linkName The FDI link name.
     * @param additionalParameters Any additional parameters for FDI.
     * @param callback The interface to be notified of callbacks.
     *
     * @return An {@link AsyncTask} for retrieving the FDI link.
     */
    public static AsyncTask getUrlString(@NonNull IWPPatient patient, @NonNull String linkName, @Nullable Map<String, String> additionalParameters, @NonNull final IWPOnGetFDILink callback) {
        // Only the URL is passed on success. On failure the ServiceResponse is dropped and the
        // caller gets a GENERIC_FAILURE error with no exception attached.
        return FeatureService.fetchExtensibleLink(patient, linkName, additionalParameters, new FeatureService.ExtensibleLinkCallback() {
            @Override
            public void onGetExtensibleLink(GetExtensibleLinkResponse response) {
                callback.onSucceeded(response.getUrl());
            }

            @Override
            public void onFailGetExtensibleLink(ServiceResponse serviceResponse) {
                callback.onFailed(new WPError("Failed to get extensible link", WPError.WPErrorType.GENERIC_FAILURE));
            }
        }, null);
    }

    public interface IWPOnGetFDILink {
        void onSucceeded(String url);
        void onFailed(WPError error);
    }
}
