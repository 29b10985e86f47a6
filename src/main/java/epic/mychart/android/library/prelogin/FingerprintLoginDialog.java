package epic.mychart.android.library.prelogin;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.CipherUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * A DialogFragment that accompanies, and is associated with, the fingerprint authentication API. Displays messaging
 * to users about fingerprint auth, phrased according to the server.
 *
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintLoginDialog extends DialogFragment {
    //region Constants
    private static final String WEB_SERVER_ARGUMENT = "epic.mychart.android.library.prelogin$webServer";
    private static final String PROMPT_TEXT_ARGUMENT = "epic.mychart.android.library.prelogin$promptText";
    //endregion

    /**
     * Provides instances of the FingerprintLoginDialog.
     * @param context A context (not used).
     * @param server the server for which an authentication dialog is to be shown.
     * @param promptText the message to show; if empty, a default message is used.
     * @return an instance of the FingerprintLoginDialog, properly configured.
     */
    public static FingerprintLoginDialog newInstance(@NonNull Context context, @NonNull WebServer server, String promptText){
        // The server and prompt go into the arguments bundle rather than into fields, so the
        // framework can hand them back if it recreates the fragment; onCreate reads them again.
        // The context parameter is not used.
        FingerprintLoginDialog dialog = new FingerprintLoginDialog();
        Bundle args = new Bundle();
        args.putParcelable(WEB_SERVER_ARGUMENT, server);
        args.putString(PROMPT_TEXT_ARGUMENT, promptText);
        dialog.setArguments(args);
        return dialog;
    }

    //region Backing Members
    private WebServer server;
    private DialogListener listener;
    private String promptText;

    /**
     * True means the listener came from the host in onAttach and is dropped in onDetach; false
     * means it was given to setListener and survives detach.
     */
    private boolean clearListener;

    private FingerprintAuthenticator authenticator;
    //endregion

    //region UI Members
    private LinearLayout initialLayout;
    private LinearLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private TextView messageText;
    //endregion

    /**
     * Default constructor used by Fragment. Do not call directly.
     */
    public FingerprintLoginDialog() {
        // Starts in auto-wire mode. Until setListener receives a non-null listener, onDetach
        // clears whatever onAttach took from the host.
        this.clearListener = true;
    }

    //region Lifecycle Events
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener can already be set by calling the setListener method.
        if (listener == null) {
            // At the very least, check to make sure our host implements the DialogListener interface;
            // otherwise throw an exception.
            if (context instanceof DialogListener) {
                // The host is only used when no listener is set yet, so a listener passed to
                // setListener takes precedence over the host Activity.
                this.listener = (DialogListener) context;
            } else {
                throw new ClassCastException(context.toString()
                        + " must implement " + DialogListener.class.getName()
                        + " or setListener must be called.");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // An explicitly set listener is kept here, so it is still in place when the fragment
        // attaches again.
        if (this.clearListener) {
            this.listener = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the server and prompt text from the arguments, if any were provided.
        Bundle args = getArguments();
        if (args != null){
            this.server = args.getParcelable(WEB_SERVER_ARGUMENT);
            // A missing prompt becomes "". onCreateDialog treats that like any empty prompt and
            // replaces it with the branded default.
            this.promptText = args.getString(PROMPT_TEXT_ARGUMENT, "");
        }

        // The authenticator is built once, with the context current at creation;
        // startAuthentication only builds it if it is still null.
        initAuthenticator(getContext());

        // Prevent the loss of our state
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message depends on the chosen server, so the view is inflated manually and the message TextView
        // is filled in here.
        View view = getActivity().getLayoutInflater().inflate(R.layout.wp_fingerprint_login_prompt, null);

        messageText = (TextView) view.findViewById(R.id.wp_fingerprint_login_message);
        initialLayout = (LinearLayout) view.findViewById(R.id.wp_fingerprint_login_initial);
        errorLayout = (LinearLayout) view.findViewById(R.id.wp_fingerprint_login_error_reading);
        errorImage = (ImageView) view.findViewById(R.id.wp_fingerprint_login_error_reading_image);
        errorText = (TextView) view.findViewById(R.id.wp_fingerprint_login_error_reading_textView);

        // The default message reads the brand name from server, so server must be non-null
        // whenever no prompt text was given.
        if(TextUtil.isEmpty(promptText)) {
            promptText = getString(R.string.wp_fingerprint_login_popup_message, server.getMyChartBrandName());
        }

        messageText.setText(promptText);

        Dialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.wp_fingerprint_login_popup_title)
                .setNegativeButton(R.string.wp_fingerprint_login_popup_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The button only reports the cancel. The dialog closing then runs
                        // onDismiss, which stops the sensor with userInitiated false.
                        listener.onUserCancel();
                    }
                }).setView(view).create();

        // Set up the dialog to start listening for fingerprint events once it's been opened.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            // Authentication starts only once the dialog is on screen. If it cannot start, the
            // dialog is dismissed before the listener is told.
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Start listening for the fingerprint auth events...
                if (!startAuthentication()) {
                    // If startAuthentication comes back false, the cipher failed to initialize. Dismiss this
                    // dialog and communicate the failure to the listener.
                    dismiss();
                    // True marks a start-up failure; onAuthError passes false for lockout.
                    listener.onAuthDismiss(true);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (authenticator != null) {
            // Passing true makes the authenticator's onCancelled dismiss this dialog, so a paused
            // screen never resumes with a prompt that no longer listens.
            authenticator.cancelAuthentication(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (authenticator != null) {
            // False keeps onCancelled from calling dismiss again while a dismiss is already under
            // way.
            authenticator.cancelAuthentication(false);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener hears onUserCancel before the sensor is released. The cancel passes true,
        // which also dismisses the dialog through onCancelled.
        listener.onUserCancel();

        if (authenticator != null) {
            authenticator.cancelAuthentication(true);
        }
    }
    //endregion

    //region Authentication Callbacks
    private void initAuthenticator(Context context){
        if (authenticator == null) {
            authenticator = new FingerprintAuthenticator(context.getSystemService(FingerprintManager.class), context, new FingerprintAuthenticator.AuthenticatorListener(){
                @Override
                public void onSuccess() {
                    onAuthSuccess();
                }

                @Override
                public void onError(int errorCode) {
                    onAuthError(errorCode);
                }

                @Override
                public void onCancelled(boolean userInitiated) {
                    // Only user-initiated cancels dismiss. The onDismiss path passes false, so it
                    // does not loop back into dismiss.
                    if (userInitiated) {
                        FingerprintLoginDialog.this.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Dismissing first makes onDismiss cancel the authenticator with false before the listener
     * learns of the success.
     */
    private void onAuthSuccess(){
        // Clean up a little bit by hiding the dialog...
        FingerprintLoginDialog.this.dismiss();

        // ...and inform the listener of the success
        listener.onAuthSuccess();
    }

    private void onAuthError(int errorCode){
        // Lockout ends the attempt with onAuthDismiss(false). Every other code, including -1 for
        // an unmatched finger, keeps the dialog open for another try.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT){
            // We've been locked out, dismiss this dialog, as the system will disallow any further attempts at
            // fingerprint auth anyway.
            dismiss();

            listener.onAuthDismiss(false);
        } else {
            // We're not locked out, meaning that we can further attempt fingerprints...so don't dismiss what's
            // going on: just show an error.
            initialLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

            errorText.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
            errorText.announceForAccessibility(getString(R.string.wp_fingerprint_login_error_message));

            // A shake of the error icon. It swings horizontally by 25, then 15, then 6 pixels each
            // way, settles at 0, and takes 1000 ms in all.
            ObjectAnimator.ofFloat(errorImage, "translationX", 0, 25, -25, 25, -25,15, -15, 6, -6, 0).setDuration(1000).start();

            listener.onAuthFailure();
        }
    }
    //endregion

    /**
     * Starts authentication logic.
     * @returns true if auth was able to be started...otherwise false.
     */
    private boolean startAuthentication(){
        // Just to be safe...
        if (server == null) {
            server = getArguments().getParcelable(WEB_SERVER_ARGUMENT);
        }
        if (authenticator == null){
            initAuthenticator(getContext());
        }

        try{
            // Try to create a crypto object
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // Load the key store
            KeyStore store = CipherUtil.getKeyStore();
            // A java.security.KeyStore must be loaded before getKey; calling getKey on an unloaded
            // store throws KeyStoreException.
            store.load(null);

            // First, attempt to load the primary key
            SecretKey key = (SecretKey) store.getKey(CipherUtil.getPrimaryKeyAlias(server.getIdentifier()), null);

            // The fallback alias for this server's identifier is looked up only when no primary
            // key exists.
            if (key == null) {
                // Fall back to the other key
                key = (SecretKey)store.getKey(CipherUtil.getFallbackKeyAlias(server.getIdentifier()), null);
            }
            // Initialising with the stored key is what binds the fingerprint prompt to that key.
            // An unusable key makes init throw, and the catch below returns false.
            c.init(Cipher.ENCRYPT_MODE, key);

            // Create a CryptoObject, which is a wrapper around the cipher, as specified by the fingerprints API
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(c);

            // Start the authentication process
            authenticator.authenticate(cryptoObject);

            // True only means authenticate was handed the crypto object. The authenticator may
            // still report onError(-1) if fingerprint auth is unavailable.
            return true;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnrecoverableKeyException
                | KeyStoreException | IOException | CertificateException | InvalidKeyException e) {

            e.printStackTrace();
        }

        return false;
    }

    //region Listener Contants
    /**
     * An interface for communicating the results of the auth attempt.
     */
    public interface DialogListener{
        /**
         * Called when the user successfully authenticated.
         */
        void onAuthSuccess();

        /**
         * Called when the dialog was dismissed without a successful auth.
         * @param initFailed true if fingerprint auth could not be started (the cipher failed to initialize), or
         *                   false if the user was locked out of fingerprint auth.
         */
        void onAuthDismiss(boolean initFailed);

        /**
         * Called when the user attempted auth, and failed.
         */
        void onAuthFailure();

        /**
         * Called when the user cancels the dialog.
         */
        void onUserCancel();
    }

    /**
     * Allows the setting of a listener to communicate auth events.
     * Note: if this method is called, auto-wiring to an activity that implements the DialogListener interface will no
     * longer happen, and the passed-in listener will be used instead. If and when the listener is set back to null
     * then the auto-wiring functionality discussed in onAttach will kick in.
     * @param listener a DialogListener for reacting to auth events.
     */
    public void setListener(DialogListener listener) {
        // Passing null restores auto-wiring: clearListener becomes true, and onAttach takes the
        // host as the listener again.
        this.listener = listener;

        // If a listener was explicitly specified, then we are not going to be auto-wiring anything, so set
        // clearListener to false to indicate so.
        this.clearListener = listener == null;
    }
    //endregion
}
