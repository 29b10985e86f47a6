package epic.mychart.android.library.personalize;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.custominterfaces.StreamWriter;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * The PersonalizeHelper provides a common interface to set patient colors, nicknames and photos.
 */
public final class PersonalizeHelper {
    /**
     *
     * @return True if current Account supports preference editing, false otherwise.
     */
    public static boolean canEditPreferences()
    {
        return SessionStore.hasPreferenceFeature(AuthenticateResponse.PreferenceFeature.PREFERENCES_EDIT);
    }

    /**
     *
     * @return True if current patient supports the Personalize feature, or if there are no provider photos,
     *         false otherwise.
     */
    public static boolean isPersonalizeVisible()
    {
        // This is true whenever provider photos are absent, even if the account lacks PERSONALIZE
        // or editing rights.
        return SessionStore.accountHasFeature("PERSONALIZE", SessionStore.getCurrentPatient()) ||
                !SessionStore.hasProviderPhotos();
    }

    /**
     *
     * @return True if current user supports preference editing,
     *  and the PERSONALIZE wprovider feature, false otherwise.
     */
    public static boolean canPersonalize() {
        boolean editableUser = canEditPreferences();
        boolean accountHasPersonalize = SessionStore.accountHasFeature("PERSONALIZE", SessionStore.getCurrentPatient());
        return editableUser && accountHasPersonalize;
    }

    /**
     * @return True if the user cannot edit preferences, or if both the PHOTOUPLOAD and PERSONALIZE
     * features are available.
     */
    public static boolean canUploadPhoto() {
        boolean editableUser = canEditPreferences();
        boolean accountHasPhotoUpload = SessionStore.accountHasFeature("PHOTOUPLOAD", SessionStore.getCurrentPatient());
        boolean accountHasPersonalize = SessionStore.accountHasFeature("PERSONALIZE", SessionStore.getCurrentPatient());
        // A user who cannot edit preferences still passes. For that user, setPatientPhoto stores
        // the photo on the device only.
        return !editableUser || (accountHasPhotoUpload && accountHasPersonalize);
    }

    //region Color

    /**
     * Sets the color a given patient's charts.
     * @param patient The patient who will receive the new color.
     * @param newColor The color that will be stored for the patient.
     * @param callback Callback that will report the outcome of the operation.
     */
    public static void setPatientColor(@NonNull final IWPPatient patient,
                                       @ColorInt final int newColor,
                                       final ColorCallback callback) {
        if (!PersonalizeHelper.isAvailable()) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }

        // The color is stored only on the device, keyed by account id. No request is made, so
        // nothing is returned.
        boolean bSuccess = ViewUtil.storeColor(newColor, patient.getAccountId());
        if (callback != null) {
            if (bSuccess) {
                callback.onSucceeded();
            } else {
                callback.onFailed();
            }
        }
    }

    /**
     * Callback interface for when the patient color is changed.
     */
    public interface ColorCallback {
        void onFailed();
        void onSucceeded();
    }

    //endregion

    //region Name

    /**
     * Sets a given patient's custom displayed name.
     * @param patient The patient whose name will be set.
     * @param displayName The new name of the patient.
     * @param callback Response callback that will be called to indicate the success or failure of the request.
     */
    public static AsyncTask setPatientDisplayName(@NonNull final IWPPatient patient,
                                                  @NonNull String displayName,
                                                  final NameCallback callback) {

        // Every early failure reports onFailed and returns null. A null return therefore means no
        // request was sent.
        if (!canPersonalize()) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // Null, empty and whitespace-only names are rejected before trimming.
        if (StringUtils.isNullOrWhiteSpace(displayName)) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // Names are capped at 20 characters after trimming. The cut is trimmed again, so
        // "abcdefghijklmnopqrs tuv" (23) becomes "abcdefghijklmnopqrs " and then the 19-character
        // "abcdefghijklmnopqrs".
        String adjustedDisplayName = displayName.trim();
        if (adjustedDisplayName.length() > 20) {
            adjustedDisplayName = adjustedDisplayName.substring(0, 20).trim();
        }

        // The server identifies the patient by this SessionStore account index. A patient not
        // found there fails without a request.
        final int index = SessionStore.indexOfAccount(patient);
        if (index < 0) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        final String finalAdjustedDisplayName = adjustedDisplayName;
        return sendDisplayNameRequest(index, adjustedDisplayName, new PersonalizeHelper.NameCallback() {
            @Override
            public void onSucceeded() {
                // Local state changes only after the server accepts the name. The nickname is
                // updated in memory only for PatientAccess instances.
                if (patient instanceof PatientAccess) {
                    ((PatientAccess)patient).setNickname(finalAdjustedDisplayName);
                }

                // If the local store fails, the caller gets onFailed even though the server
                // already holds the new name.
                boolean bSuccess = ViewUtil.storeDisplayName(finalAdjustedDisplayName, patient.getAccountId());
                if (callback != null) {
                    if (bSuccess) {
                        callback.onSucceeded();
                    } else {
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onFailed() {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }

    private static AsyncTask sendDisplayNameRequest(final int index,
                                                    @NonNull String displayName,
                                                    final NameCallback callback) {
        ServiceRequest<String> request = new ServiceRequest<>(
                new ResponseCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        // With no callback, the response is ignored entirely.
                        if (callback == null) {
                            return;
                        }
                        String statusValue = XmlUtils.getNodeValue(response, "Status");
                        // Only a Status of "0" counts as failure. Any other value is reported as
                        // success.
                        if ("0".equals(statusValue)) {
                            callback.onFailed();
                            return;
                        }
                            callback.onSucceeded();
                    }

                    @Override
                    public void onError(ServiceResponse error) {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });

        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2016_Service);

        try {
            String postData = buildDisplayNameRequest(index, displayName);
            request.execute("preferences/setPatientDisplayName", postData);
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
        }
        return request;
    }

    /**
     * Callback interface for when the patient name is changed.
     */
    public interface NameCallback {
        void onFailed();
        void onSucceeded();
    }

    //endregion

    //region Photo

    /**
     * Sets a given patient's photo.
     * @param context the context used to read the photo.
     * @param patient The patient whose photo will be set.
     * @param photoUri The URI of the image that may become the new patient photo.
     * @param callback Response callback that will be called to indicate the success or failure of the request.
     */
    public static AsyncTask setPatientPhoto(@NonNull final Context context,
                                            @NonNull final IWPPatient patient,
                                            final Uri photoUri,
                                            final PhotoCallback callback) {
        if (!canUploadPhoto()) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // For photos, the index comes from WPAPIPatientManager's patient list. The same index is
        // used for the server request and the local image store.
        final int index = WPAPIPatientManager.getPatients().indexOf(patient);
        if (index < 0) {
            if (callback != null) {
                callback.onFailed();
            }

            return null;
        }

        // If the user is not able to call the SetPatientPhotoRequest/RemovePatientPhotoRequest service commands,
        // save or remove the photo on the device only.
        if (!canEditPreferences()) {
            boolean success;

            // If photoUri is null or Uri.EMPTY, it means that the user removed the image.
            if (photoUri == null || photoUri == Uri.EMPTY) {
                success = ViewUtil.clearPatientImage(patient.getAccountId(), index);
                if (success) {
                    // The session photo is cleared only when the local image was cleared.
                    SessionStore.clearPhoto(index);
                }
            }
            else {
                success = ViewUtil.setPatientImageUri(photoUri, patient.getAccountId(), index);
            }

            // Send back answer.
            if (callback != null) {
                if (success) {
                    callback.onSucceeded();
                } else {
                    callback.onFailed();
                }
            }

            return null;
        }

        // If photoUri is null or Uri.EMPTY, it means that the user removed the image.
        if (photoUri == null || photoUri == Uri.EMPTY) {
            // The server removal must succeed before the local image and session photo are
            // cleared.
            return sendRemovePhotoRequest(index, new PhotoCallback() {
                @Override
                public void onSucceeded() {
                    boolean bSuccess = ViewUtil.clearPatientImage(patient.getAccountId(), index);
                    if (bSuccess) {
                        SessionStore.clearPhoto(index);
                    }
                    if (callback != null) {
                        if (bSuccess) {
                            callback.onSucceeded();
                        } else {
                            callback.onFailed();
                        }
                    }

                }

                @Override
                public void onFailed() {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }

            });
        }

        // PhotoUri is not null, so the user selected an image.
        return sendPhotoRequest(context, index, photoUri, new PhotoCallback() {
            @Override
            public void onSucceeded() {
                // The local image is replaced only after the server accepts the upload.
                boolean bSuccess = ViewUtil.setPatientImageUri(photoUri, patient.getAccountId(), index);
                if (callback != null) {
                    if (bSuccess) {
                        callback.onSucceeded();
                    } else {
                        callback.onFailed();
                    }
                }

            }

            @Override
            public void onFailed() {
                if (callback != null) {
                    callback.onFailed();
                }
            }

        });
    }

    private static AsyncTask sendPhotoRequest(@NonNull final Context context, final int index,
                                              final Uri photoUri,
                                              final PhotoCallback callback) {

        ServiceRequest<String> request = new ServiceRequest<>(
                new ResponseCallback<String>() {
                    @Override
                    public void onResponse(String result) {
                        if (callback == null) {
                            return;
                        }
                        String statusValue = XmlUtils.getNodeValue(result, "Status");
                        if ("0".equals(statusValue)) {
                            callback.onFailed();
                        } else {
                            callback.onSucceeded();
                        }
                    }

                    @Override
                    public void onError(ServiceResponse error) {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2016_Service);
        // The body is written straight into the request stream by the StreamWriter, so the image
        // is not first built as a string.
        request.execute("preferences/setMyChartPatientPhoto", new StreamWriter() {
            @Override
            public void write(OutputStream stream) {
                try {
                    writePhotoRequest(context, stream, index, photoUri);
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }
        }, -1);

        return request;
    }

    private static AsyncTask sendRemovePhotoRequest(final int index, final PhotoCallback callback) {

        ServiceRequest<String> request = new ServiceRequest<>(
                new ResponseCallback<String>() {
                    @Override
                    public void onResponse(String result) {
                        if (callback == null) {
                            return;
                        }
                        String statusValue = XmlUtils.getNodeValue(result, "Status");
                        if ("0".equals(statusValue)) {
                            callback.onFailed();
                        } else {
                            callback.onSucceeded();
                        }
                    }

                    @Override
                    public void onError(ServiceResponse error) {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2016_Service);
        try {
            String postData = buildRemovePhotoRequest(index);
            request.execute("preferences/removeMyChartPatientPhoto", postData, -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
        }

        return request;
    }


    /**
     * Callback interface for when the patient photo is changed.
     */
    public interface PhotoCallback {
        void onFailed();
        void onSucceeded();
    }

    //endregion

    private static String buildDisplayNameRequest(final int index, @NonNull final String displayName) throws IOException {
        XmlRequestBuilder xmlBuilder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2016_Service);
        xmlBuilder.startDocument();
        xmlBuilder.startElement("SetPatientDisplayNameRequest");
        xmlBuilder.writeElement("PatientIndex", Integer.toString(index));
        xmlBuilder.writeElement("DisplayName", displayName);
        xmlBuilder.endElement("SetPatientDisplayNameRequest");
        xmlBuilder.endDocument();
        return xmlBuilder.toString();

    }

    private static void writePhotoRequest(@NonNull Context context, OutputStream stream, final int index,
                                          final Uri photoUri) throws IOException {
        XmlRequestBuilder xmlBuilder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2016_Service);
        // The XML is encoded as UTF-8 directly onto the request stream.
        xmlBuilder.setWriter(new OutputStreamWriter(stream, "UTF-8"));
        xmlBuilder.startDocument();
        xmlBuilder.startElement("SetPatientPhotoRequest");
        xmlBuilder.writeElement("PatientIndex", Integer.toString(index));
        xmlBuilder.startElement("Photo");
        xmlBuilder.startElement("Data");
        xmlBuilder.writeImage(context, photoUri, true);
        xmlBuilder.endElement("Data");
        // JPG is declared as the file type whatever the source image was.
        xmlBuilder.writeElement("FileType", "JPG");
        xmlBuilder.endElement("Photo");
        xmlBuilder.endElement("SetPatientPhotoRequest");
        xmlBuilder.endDocument();
    }

    private static String buildRemovePhotoRequest(final int index) throws IOException {
        XmlRequestBuilder xmlBuilder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2016_Service);
        xmlBuilder.startDocument();
        xmlBuilder.startElement("RemovePatientPhotoRequest");
        xmlBuilder.writeElement("PatientIndex", Integer.toString(index));
        xmlBuilder.endElement("RemovePatientPhotoRequest");
        xmlBuilder.endDocument();
        return xmlBuilder.toString();
    }

    //region isAvailable

    /**
     * Checks if personalize is available.
     *
     * @return If the personalize is available.
     */
    public static boolean isAvailable() {
        return true;
    }

    //endregion
}
