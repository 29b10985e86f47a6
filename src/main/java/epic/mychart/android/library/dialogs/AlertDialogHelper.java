/*
 * Static helpers route every overload into two builders. One makes a one-button alert that reports
 * its click and its dismissal; the other makes a two-button confirmation that reports which button
 * was pressed or that it was cancelled. Resource ids become strings through getString, where 0
 * stands for no text, and a null or empty title leaves the dialog untitled. Every dialog goes
 * through show, which drops the dialog without any report when its window can no longer be
 * attached.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * Shows the library's alert and confirmation dialogs from any context.
 */
public final class AlertDialogHelper
{
    /**
     * No instances are made; only the static methods are used.
     */
    private AlertDialogHelper()
    {
    }

    /**
     * Receives the buttons and the cancel of a confirmation dialog.
     */
    public interface AlertDialogListener
    {
        /**
         * Called when the positive button is clicked.
         */
        void onPositiveClick(DialogInterface dialog, int which);

        /**
         * Called when the negative button is clicked.
         */
        void onNegativeClick(DialogInterface dialog, int which);

        /**
         * Called when the dialog is cancelled with back or a touch outside.
         */
        void onCancel(DialogInterface dialog);
    }

    /**
     * Receives the button click and the dismissal of an alert.
     */
    public interface DialogCallback
    {
        /**
         * Called when the alert's button is clicked.
         */
        void onClick(DialogInterface dialog, int which);

        /**
         * Called when the alert goes away, whether by its button or by a cancel.
         */
        void onDismiss(DialogInterface dialog);
    }

    /**
     * Shows an alert with a message and an OK button.
     */
    public static void showAlert(Context context, String message)
    {
        // A null title gives an untitled alert.
        showAlert(context, null, message);
    }

    /**
     * Shows an alert with a title, a message and an OK button.
     */
    public static void showAlert(Context context, String title, String message)
    {
        // A null button text gives the OK text, and a null callback means clicks and dismissals
        // are ignored.
        showAlert(context, title, message, null, (DialogCallback) null);
    }

    /**
     * Shows an alert from string resources, with an OK button.
     *
     * @param titleId   The title, or 0 for none.
     * @param messageId The message.
     */
    public static void showAlert(Context context, int titleId, int messageId)
    {
        // A titleId of 0 maps to a null title, so the alert has no title.
        showAlert(context, getString(context, titleId), getString(context, messageId));
    }

    /**
     * Shows an alert with one button.
     *
     * @param buttonText The button's text, or null for OK.
     * @param callback   Told of the click and of the dismissal. May be null.
     */
    public static void showAlert(Context context, String title, String message, String buttonText, final DialogCallback callback)
    {
        // The library's OK string is the default, so a null buttonText never gives an unlabeled
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonText != null ? buttonText : context.getString(R.string.wp_generic_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The callback is optional here, so both listeners check it before use.
                        if (callback != null)
                        {
                            callback.onClick(dialog, which);
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // A button click also closes the alert, so a callback usually sees onClick
                        // and then onDismiss; a cancel by back or an outside touch gives only
                        // onDismiss.
                        if (callback != null)
                        {
                            callback.onDismiss(dialog);
                        }
                    }
                });
        // The title is set only when it has text, so an empty string leaves no title.
        if (title != null && title.length() > 0)
        {
            builder.setTitle(title);
        }
        // If show drops the dialog, neither callback method ever runs.
        show(builder);
    }

    /**
     * Shows an alert from string resources with one button.
     *
     * @param titleId   The title, or 0 for none.
     * @param messageId The message.
     * @param buttonId  The button's text, or 0 for OK.
     * @param callback  Told of the click and of the dismissal. May be null.
     */
    public static void showDialog(Context context, int titleId, int messageId, int buttonId, DialogCallback callback)
    {
        // Each id of 0 becomes null: no title, or the default OK button when buttonId is 0.
        showAlert(context, getString(context, titleId), getString(context, messageId), getString(context, buttonId), callback);
    }

    /**
     * Shows a confirmation dialog with a positive and a negative button.
     *
     * @param title        The title. May be null or empty for none.
     * @param message      The message.
     * @param positiveText The positive button's text.
     * @param negativeText The negative button's text.
     * @param listener     Told which button was clicked, or of the cancel.
     */
    public static void showAlert(Context context, String title, String message, String positiveText, String negativeText, final AlertDialogListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The listener is called without a null check, so this overload needs a
                        // listener.
                        listener.onPositiveClick(dialog, which);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        listener.onNegativeClick(dialog, which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only back or an outside touch leads here; a button click closes the
                        // dialog without a cancel.
                        listener.onCancel(dialog);
                    }
                });
        if (title != null && title.length() > 0)
        {
            builder.setTitle(title);
        }
        show(builder);
    }

    /**
     * Shows a confirmation dialog from string resources.
     *
     * @param titleId    The title, or 0 for none.
     * @param messageId  The message.
     * @param positiveId The positive button's text.
     * @param negativeId The negative button's text.
     * @param listener   Told which button was clicked, or of the cancel.
     */
    public static void showAlert(Context context, int titleId, int messageId, int positiveId, int negativeId, AlertDialogListener listener)
    {
        showAlert(context, getString(context, titleId), getString(context, messageId), getString(context, positiveId), getString(context, negativeId), listener);
    }

    private static String getString(Context context, int id)
    {
        // Id 0 is the "no resource" value and maps to null, so callers can leave optional texts
        // out.
        return id == 0 ? null : context.getString(id);
    }

    private static void show(AlertDialog.Builder builder)
    {
        // A BadTokenException means the context's window is gone; it is caught so a late dialog
        // request does not crash, and no dialog appears.
        try
        {
            builder.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            // The screen the dialog belonged to is already closing.
        }
    }
}
