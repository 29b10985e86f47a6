/*
 * Provides a progress dialog as a DialogFragment, with an optional message and optional positive
 * and negative buttons. Options travel in the arguments bundle: the cancelable flag is always
 * stored, and the message and button labels only when not blank. Every static show helper first
 * dismisses any dialog under the shared tag, then shows a new one; the dismiss helpers and
 * isShowing find the dialog by that same tag. In onActivityCreated, the dialog's cancel and
 * dismiss events are wired to a LoadingDialogListener. That listener comes from setListener or,
 * when the host activity implements the interface, from onAttach.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Handles:
 *      LoadingDialog having a TextView attached or not
 *      LoadingDialog containing no buttons, a positive button, and/or a negative button
 */

public class LoadingDialog extends DialogFragment {
    /**
     * Keys for the arguments bundle read back in onCreateDialog and onActivityCreated.
     */
    private static String KEY_MESSAGE = "LoadingDialog$Message";
    private static String KEY_POSITIVE = "LoadingDialog$Positive";
    private static String KEY_NEGATIVE = "LoadingDialog$Negative";
    private static String KEY_CANCEL = "LoadingDialog$Cancel";
    /**
     * Fragment tag that every show, dismiss and isShowing helper uses to find the dialog.
     */
    private static String LOADING_TAG = "LoadingDialog$Tag";

    /**
     * Set through setListener before show, and replaced in onAttach only when the attaching
     * context implements the interface. It is not stored in the arguments bundle.
     */
    private LoadingDialogListener _listener;

    /**
     * Blank strings are treated like null: the key is left out, so onCreateDialog hides the
     * message or omits the button. Example: getInstance(true, "  ", "OK", null) stores only the
     * cancel flag and a positive label.
     */
    public static LoadingDialog getInstance(boolean isCancelable, @Nullable String message, @Nullable String positive, @Nullable String negative) {
        LoadingDialog loadingDialog = new LoadingDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_CANCEL, isCancelable);
        if(!StringUtils.isNullOrWhiteSpace(message)) {
            bundle.putString(KEY_MESSAGE, message);
        }
        if(!StringUtils.isNullOrWhiteSpace(positive)) {
            bundle.putString(KEY_POSITIVE, positive);
        }
        if(!StringUtils.isNullOrWhiteSpace(negative)) {
            bundle.putString(KEY_NEGATIVE, negative);
        }
        loadingDialog.setArguments(bundle);

        return loadingDialog;
    }

    /**
     * Not cancelable, with no message and no buttons.
     */
    public static LoadingDialog getDefaultLoadingInstance() {
        return getInstance(false, null, null, null);
    }

    /**
     * Default settings (no loading message, no listener).  Fragment version.
     */
    public static void showLoadingIndicator(Fragment fragment) {
        // Removes any earlier dialog under the shared tag before adding the new one.
        dismissLoadingIndicator(fragment);

        getDefaultLoadingInstance()
                .show(fragment.getFragmentManager(), LOADING_TAG);
    }

    /**
     * Default settings (no loading message).  FragmentManager version.
     * @param fragmentManager  FragmentManager used to show same loading dialog.
     * @param listener  Listener notified of the loading dialog's events.
     */
    public static void showLoadingIndicator(FragmentManager fragmentManager, LoadingDialogListener listener) {
        // The listener is set before show, so it is already in place when onActivityCreated wires
        // the dialog callbacks.
        dismissLoadingIndicator(fragmentManager);

        LoadingDialog loadingDialog = getDefaultLoadingInstance();
        loadingDialog.setListener(listener);
        loadingDialog.show(fragmentManager, LOADING_TAG);
    }

    /**
     * Create an instance based on the parameters, and replace any existing loading dialog in the
     * given FragmentManager instance.
     */
    public static void showLoadingDialog(boolean isCancelable, @Nullable String message, @Nullable String positive, @Nullable String negative, FragmentManager fm) {
        dismissLoadingDialog(fm);

        getInstance(isCancelable, message, positive, negative)
                .show(fm, LOADING_TAG);
    }

    /**
     * Dismiss the loading indicator.
     */
    public static void dismissLoadingIndicator(Fragment fragment) {
        // Looks the dialog up in the fragment's manager and does nothing when none is found.
        LoadingDialog ld = (LoadingDialog) fragment.getFragmentManager().findFragmentByTag(LOADING_TAG);
        if(ld != null) {
            ld.dismiss();
        }
    }

    /**
     * Dismiss the loading indicator.
     */
    public static void dismissLoadingIndicator(FragmentManager fragmentManager) {
        LoadingDialog ld = (LoadingDialog) fragmentManager.findFragmentByTag(LOADING_TAG);
        if(ld != null) {
            ld.dismiss();
        }
    }

    //Dismiss the loading dialog shown in the given FragmentManager, if any.
    public static void dismissLoadingDialog(FragmentManager fm) {
        LoadingDialog ld = (LoadingDialog) fm.findFragmentByTag(LOADING_TAG);
        if(ld != null) {
            ld.dismiss();
        }
    }

    /**
     * Returns if the LoadingDialog instance is currently showing.
     */
    public static boolean isShowing(FragmentManager fm) {
        // Checks only that a fragment with the tag is registered in the manager, not that its
        // window is on screen.
        return ((LoadingDialog) fm.findFragmentByTag(LOADING_TAG)) != null;
    }

    /**
     * Callbacks for cancel, dismiss and the two optional buttons; InlineEducationView uses cancel
     * and dismiss to stop waiting for a response.
     */
    public interface LoadingDialogListener {
        void onDialogCanceled();
        void onDialogDismiss();
        void onPositiveDialogClicked();
        void onNegativeDialogClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replaces a listener passed through setListener when the host activity implements the
        // interface.
        if(context instanceof LoadingDialogListener) {
            _listener = (LoadingDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Inflates with a null root because the AlertDialog supplies the container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.wp_loading_dialog, null);
        TextView loadingMsg = (TextView) view.findViewById(R.id.wp_loading_message);

        // The message view is hidden rather than left empty when no message was stored.
        if(getArguments().containsKey(KEY_MESSAGE) && !StringUtils.isNullOrWhiteSpace(getArguments().getString(KEY_MESSAGE))) {
            loadingMsg.setText(getArguments().getString(KEY_MESSAGE));
        }
        else {
            loadingMsg.setVisibility(View.GONE);
        }

        // Set the progress bar to indeterminate.
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.Loading_Progress);
        progress.setIndeterminate(true);

        dialogBuilder.setView(view);

        // Buttons are added only for non-blank labels, and each click reads _listener at the
        // moment it happens.
        if(getArguments().containsKey(KEY_POSITIVE) && !StringUtils.isNullOrWhiteSpace(getArguments().getString(KEY_POSITIVE))) {
            dialogBuilder.setPositiveButton(getArguments().getString(KEY_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(_listener != null) {
                        _listener.onPositiveDialogClicked();
                    }
                }
            });
        }
        if(getArguments().containsKey(KEY_NEGATIVE) && !StringUtils.isNullOrWhiteSpace(getArguments().getString(KEY_NEGATIVE))) {
            dialogBuilder.setNegativeButton(getArguments().getString(KEY_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(_listener != null) {
                        _listener.onNegativeDialogClicked();
                    }
                }
            });
        }

        return dialogBuilder.create();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        // Passes _listener as it is now; the callbacks capture that value, so a later setListener
        // call does not reach them.
        setListenerMethods(dialog, _listener);

        // Missing arguments or a missing flag mean the dialog is not cancelable.
        if(getArguments() != null && getArguments().containsKey(KEY_CANCEL) && getArguments().getBoolean(KEY_CANCEL)) {
            setCancelable(true);
        }
        else {
            setCancelable(false);
        }
        // Touches outside never cancel the dialog, even when back-button cancellation is allowed.
        dialog.setCanceledOnTouchOutside(false);
    }

    private void setListenerMethods(Dialog dialog, final LoadingDialogListener listener) {
        // These replace the listeners DialogFragment installs on its dialog. Each one first
        // forwards to the fragment's own onCancel or onDismiss, keeping the fragment's dismissal
        // handling, and only then notifies the listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LoadingDialog.this.onCancel(dialog);
                if(listener != null) {
                    listener.onDialogCanceled();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LoadingDialog.this.onDismiss(dialog);
                if(listener != null) {
                    listener.onDialogDismiss();
                }
            }
        });
    }

    /**
     * Private, so the static showLoadingIndicator(FragmentManager, LoadingDialogListener) is the
     * only caller that supplies a listener this way.
     */
    private void setListener(LoadingDialogListener listener) {
        _listener = listener;
    }
}
