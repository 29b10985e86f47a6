package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.personalize.PersonalizeHelper;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * WPAPIPatientManager provides API access to manage the different Patients available to a user.
 */
public final class WPAPIPatientManager {

    /**
     * Private constructor
     */
    private WPAPIPatientManager() {}

    /**
     * Returns a List of all available Patient to the User.
     */
    public static List<IWPPatient> getPatients() {
        // The raw list from the session store is copied, so callers can change the result without
        // affecting the stored accounts. When there are no accounts, an immutable empty list is
        // returned.
        List patients = SessionStore.getAccounts();
        return (patients == null || patients.isEmpty()) ? Collections.<IWPPatient>emptyList() : new ArrayList<>(patients);
    }

    /**
     * Returns the current selected Patient.
     */
    public static IWPPatient getCurrentPatient() {
        return SessionStore.getCurrentAccount();
    }

    /**
     * Sets the current selected Patient and switching the associated user contexts.
     * @param context Context that is switching the user context
     * @param patient Patient to be set as current
     */
    public static void setCurrentPatient(@NonNull Context context, @NonNull IWPPatient patient) {
        // The match uses equals() against a fresh copy of the accounts, which keeps the same order
        // as the session store. That is why the index can be passed straight to switchUserContext.
        // A patient that is not in the list is silently ignored.
        int index = getPatients().indexOf(patient);
        if (index >= 0) {
            SessionStore.switchUserContext(context, index);
        }
    }

    /**
     * Checks whether or not the user can set a specified color for a Patient.
     * @return boolean indicating whether or not the user has permission to set a specified color for a Patient.
     */
    public static boolean canSetColor() {
        return PersonalizeHelper.isAvailable();
    }

    /**
     * Checks whether or not the user can set a specified nickname for a Patient.
     * @return boolean indicating whether or not the user has permission to set a specified nickname for a Patient.
     */
    public static boolean canSetNickname() {
        return PersonalizeHelper.canPersonalize();
    }

    /**
     * Checks whether or not the user can set a specified photo for a Patient.
     * @return boolean indicating whether or not the user has permission to set a specified photo for a Patient.
     */
    public static boolean canSetPhoto() {
        return PersonalizeHelper.canUploadPhoto();
    }

    /**
     * Sets the color of a Patient.
     * If the user does not have access to this feature, the resources will _not_ be updated and an error WPError.WPErrorType.MISSING_SECURITY will be passed to the listener.
     * If the user does have access to this feature, the corresponding value will be updated with the new color.
     * @param listener Listener used to know the result of the operation.
     * @param patient Patient to update.
     * @param color Color to be set.
     */
    public static void setColor(@NonNull IWPPatient patient, @ColorInt final int color, final IWPOnChangeColorListener listener) {
        // Every listener call below is null-guarded, so passing a null listener makes the change
        // fire-and-forget.
        if (!canSetColor()) {
            if(listener != null){
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            return;
        }

        PersonalizeHelper.setPatientColor(patient, color, new PersonalizeHelper.ColorCallback() {
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if(listener != null) {
                    listener.onFailed(new WPError("Fail to set color", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }

    /**
     * Sets the nickname of a Patient.
     * If the user does not have access to this feature, the resources will _not_ be updated and an error WPError.WPErrorType.MISSING_SECURITY will be passed to the listener.
     * If the user does have access to this feature, the corresponding value will be updated with the new nickname.
     * @param listener Listener used to know the result of the operation.
     * @param patient  Patient to update.
     * @param nickname Nickname to be set, the text will be trimmed and will have a maximum value of 20 characters.
     */
    public static AsyncTask setNickname(@NonNull IWPPatient patient, @NonNull String nickname, final IWPOnChangeNicknameListener listener) {
        // Returns null instead of a task whenever the request is rejected before reaching
        // PersonalizeHelper.
        if (!canSetNickname()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            return null;
        }

        // The 20-character limit applies to the string as passed in, before trimming, so leading
        // and trailing spaces count toward it. Length is counted in UTF-16 chars.
        if(nickname.length() > 20 ){

            if (listener != null) {
                listener.onFailed(new WPError("Nickname more than 20 characters", WPError.WPErrorType.GENERIC_FAILURE));
            }

            return null;

        }

        String nick = nickname.trim();

        // An empty nickname falls back to the patient's trimmed name, cut to 20 chars and trimmed
        // again. For example, "Alexandra Catherine Smith" is cut to "Alexandra Catherine " and
        // then trimmed to "Alexandra Catherine".
        if (TextUtil.isEmpty(nickname)) {
            nick = patient.getName().trim();
            if (nick.length() > 20) {
                nick = nick.substring(0, 20).trim();
            }
        }

        // The task comes from PersonalizeHelper and is returned so the caller can track it. The
        // result still arrives through the listener.
        AsyncTask task = PersonalizeHelper.setPatientDisplayName(patient, nick, new PersonalizeHelper.NameCallback() {
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set nickname", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });

        return task;
    }

    /**
     * Sets the photo of a Patient.
     * If the user does not have access to this feature, the resources will _not_ be updated and an error WPError.WPErrorType.MISSING_SECURITY will be passed to the listener.
     * If the user does have access to this feature, the corresponding value will be updated with the new photo.
     * @param context  Context used to set the new photo.
     * @param listener Listener used to know the result of the operation.
     * @param patient  Patient to update.
     * @param filepath Path of the new photo to be set.
     */
    public static AsyncTask setPhoto(@NonNull Context context, @NonNull IWPPatient patient, final Uri filepath, final IWPOnChangePhotoListener listener) {

        // This returns null when the photo permission is missing. Otherwise it returns whatever
        // task PersonalizeHelper.setPatientPhoto gives back.
        if (!canSetPhoto()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            return null;
        }

        return PersonalizeHelper.setPatientPhoto(context, patient, filepath,new PersonalizeHelper.PhotoCallback() {
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set photo", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }

        });

    }

    // region Listeners to process results from WPAPIPatientManager.

    public interface IWPOnChangeColorListener {
        void onSucceeded();
        void onFailed(WPError error);
    }

    public interface IWPOnChangeNicknameListener {
        void onSucceeded();
        void onFailed(WPError error);
    }
    public interface IWPOnChangePhotoListener {
        void onSucceeded();
        void onFailed(WPError error);
    }
    // endregion
}
