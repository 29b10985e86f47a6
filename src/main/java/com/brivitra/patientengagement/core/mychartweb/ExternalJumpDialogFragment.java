/*
 * Shows a non-cancelable yes/no dialog asking whether to open a target URI outside the app, and
 * passes the user's choice with that URI to a Listener. The URI travels through the fragment
 * arguments built by newInstance. A target fragment that implements Listener takes priority over
 * one passed to setListener.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;

public class ExternalJumpDialogFragment extends DialogFragment {
    private static final String TARGET_URI_KEY = "ExternalJumpDialogFragment.TARGET_URI_KEY";

    private Uri _targetUri;
    private Listener _listener;

    public static ExternalJumpDialogFragment newInstance(Uri targetUri) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(TARGET_URI_KEY, targetUri);
        ExternalJumpDialogFragment externalJumpDialogFragment = new ExternalJumpDialogFragment();
        externalJumpDialogFragment.setArguments(bundle);

        return externalJumpDialogFragment;
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read first, and the arguments only if it yields nothing, so without saved
        // state the URI comes from the bundle built in newInstance.
        if (savedInstanceState != null) {
            _targetUri = savedInstanceState.getParcelable(TARGET_URI_KEY);
        }

        if(_targetUri == null && getArguments() != null) {
            _targetUri = getArguments().getParcelable(TARGET_URI_KEY);
        }

        // Overrides any listener given through setListener; that plain field starts empty in a
        // re-created fragment, while the target fragment reference is kept by the fragment
        // framework.
        if (getTargetFragment() instanceof ExternalJumpDialogFragment.Listener) {
            _listener = (ExternalJumpDialogFragment.Listener) getTargetFragment();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot cancel the dialog, so one of the two buttons must
        // be chosen.
        setCancelable(false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.wp_core_mychartweb_opennewapp, _targetUri.toString()));
        alertDialogBuilder.setPositiveButton(R.string.wp_core_mychartweb_opennewapp_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onYesClick();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.wp_core_mychartweb_opennewapp_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNoClick();
            }
        });

        return alertDialogBuilder.create();
    }

    /**
     * Without a listener, the yes choice is dropped and the dialog is only dismissed.
     */
    private void onYesClick() {
        if (_listener != null) {
            _listener.onYesClicked(_targetUri);
        } else {
            dismiss();
        }
    }

    private void onNoClick() {
        if (_listener != null) {
            _listener.onNoClicked(_targetUri);
        } else { //Fallback is used when we don't have a listener
            dismiss();
        }
    }

    public interface Listener {
        void onYesClicked(Uri targetURI);
        void onNoClicked(Uri targetURI);
    }
}
