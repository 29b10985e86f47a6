package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 *
 * A dialog fragment that allows for dialogs to survive rotations by wrapping a builder.
 */
public class BuilderDialogFragment extends DialogFragment {
    /**
     * Kept on the retained instance, so the same builder recreates the dialog after a
     * configuration change.
     */
    private AlertDialog.Builder builder;
    private DialogEventListener dismissListener;

    /**
     * Creates a new instance of the builder dialog fragment.
     * @return A new instance of the fragment
     */
    public static BuilderDialogFragment newInstance() {
        return new BuilderDialogFragment();
    }

    /**
     * Creates a new instance of the builder dialog.
     */
    public BuilderDialogFragment() {
        // Retaining the instance keeps builder and dismissListener across rotation. A recreated
        // instance would have a null builder and fall back to the plain default dialog.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the stored builder if there is one; otherwise fall back to the default dialog.
        Dialog dialog;
        // Without a builder, super produces an empty Dialog.
        if (builder != null) {
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        // Ensure that the dialog will not be dismissed by touches outside of it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notify the ultimate destination of the dismiss event.
        if (this.dismissListener != null) {
            // The listener is told before super handles the dismiss.
            this.dismissListener.onDismissed(dialog);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Notify the ultimate destination of the cancel event.
        if (this.dismissListener != null) {
            this.dismissListener.onCancelled(dialog);
        }

        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        // Stop rotation events from being interpreted as dismiss and cancel events.
        Dialog dialog = getDialog();

        // The dialog's view is torn down on rotation while the fragment is retained. Clearing the
        // dismiss message keeps that teardown from reaching onDismiss and the listener.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Set the builder to be used to generate dialogs.
     * @param builder The builder that will generate the dialog
     */
    public void setBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    /**
     * Set the ultimate destination of dismiss events.
     * @param listener The event listener to be assigned.
     */
    public void setDismissListener(DialogEventListener listener) {
        this.dismissListener = listener;
    }

    /**
     * The class intended to receive events indicating that the user has dismissed the dialog.
     */
    public interface DialogEventListener {
        /**
         * Invoked when the dialog has been dismissed.
         * @param dialog The dialog being dismissed
         */
        void onDismissed(DialogInterface dialog);

        /**
         * Invoked when the dialog has been cancelled.
         * @param dialog The dialog that was cancelled
         */
        void onCancelled(DialogInterface dialog);
    }
}
