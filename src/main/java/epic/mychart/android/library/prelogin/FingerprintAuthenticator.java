package epic.mychart.android.library.prelogin;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.app.ActivityCompat;

import epic.mychart.android.library.utilities.PermissionHelper;

/**
 * A wrapper class for the android FingerprintManager API, to provide a slightly simplified interface for
 * use in fingerprint auth.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback{
    //region Backing Fields
    private final FingerprintManager fingerprintManager;
    private final AuthenticatorListener listener;
    private Context context;

    private CancellationSignal cancellationSignal;
    private boolean cancelled;
    //endregion

    //region Lifecycle Events
    /**
     * Creates a new FingerprintAuthenticator, necessary for the auth logic itself.
     * @param listener an instance of AuthenticatorListener, to be used for handling auth events.
     */
    FingerprintAuthenticator(FingerprintManager fingerprintManager, Context context, AuthenticatorListener listener){
        this.fingerprintManager = fingerprintManager;
        this.listener = listener;
        this.context = context;
    }
    //endregion

    /**
     * Indicates the availability of fingerprint authentication on this device.
     * @return true if auth is available, otherwise false.
     */
    public boolean isAvailable(){
        // Guards the FingerprintManager calls below, which exist only from API 23.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            return false;
        } else {

            if (!PermissionHelper.hasPermission(context, Manifest.permission.USE_FINGERPRINT)){
                return false;
            }

            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }
    }

    /**
     * Starts fingerprint authentication.
     * @param crypto a crypto object that will be used to authenticate the user.
     */
    public void authenticate(FingerprintManager.CryptoObject crypto){
        if (!isAvailable()) {
            // Uses the same -1 as onAuthenticationFailed, so the listener cannot tell
            // "unavailable" from "finger not matched".
            listener.onError(-1);
            return;
        }

        // Each attempt gets a fresh signal, since a cancelled CancellationSignal cannot be reused.
        // Resetting cancelled lets this attempt's errors be reported again.
        this.cancellationSignal = new CancellationSignal();
        this.cancelled = false;

        // Only start authentication if the permission is granted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED){
            // Returns with no callback at all, so the listener is never told that nothing started.
            return;
        }
        fingerprintManager.authenticate(crypto, cancellationSignal, 0, this, null);
    }

    /**
     * Provides a way to cancel the authentication process programmatically.
     * @param userInitiated passed on to the listener's onCancelled.
     */
    public void cancelAuthentication(boolean userInitiated){
        if (this.cancellationSignal != null) {
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
        // Set even when no signal was in flight, so a later FINGERPRINT_ERROR_CANCELED is
        // swallowed.
        this.cancelled = true;

        // The listener is told on every call, whether or not an attempt was running.
        this.listener.onCancelled(userInitiated);
    }

    //region Auth Events
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

        // Only the cancel that follows cancelAuthentication is dropped. A cancel the system raises
        // on its own is still passed on.
        if (cancelled && errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            // No need to report on this error, since auth was cancelled through cancelAuthentication.
            return;
        }

        listener.onError(errorCode);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // Fires for each unmatched finger. The system keeps listening, so this does not end the
        // attempt.
        listener.onError(-1);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onSuccess();
    }
    //endregion

    /**
     * Allows for clients to be notified of stated changes of simplified fingerprint auth API
     */
    public interface AuthenticatorListener {
        /**
         * Called when auth has been verified as successful.
         */
        void onSuccess();

        /**
         * Called when auth has failed. The errCode is a constant defined by {@link FingerprintManager} or -1 if
         * the fingerprint didn't match any of those stored on the device or fingerprint auth is unavailable.
         * @param errCode an error code indicating the type of problem that occurred.
         */
        void onError(int errCode);

        /**
         * Called when authentication was cancelled through cancelAuthentication.
         * @param userInitiated the value passed to cancelAuthentication.
         */
        void onCancelled(boolean userInitiated);
    }
}
