/*
 * Collects whether the spinner is indeterminate and a message, and applies both when create
 * inflates a fresh progress layout. The spinner is indeterminate by default, and the message line
 * is hidden when there is no text.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * Builds a progress dialog: a spinner with a message.
 */
public class LoadingDialog2 extends AlertDialog.Builder
{
    /**
     * True by default, so a caller that sets only a message gets an endless spinner.
     */
    private boolean indeterminate = true;
    private CharSequence message;

    public LoadingDialog2(Context context)
    {
        super(context);
    }

    /**
     * Sets whether the spinner shows no particular progress.
     */
    public LoadingDialog2 setIndeterminate(boolean indeterminate)
    {
        this.indeterminate = indeterminate;
        return this;
    }

    /**
     * Shows the message beside the spinner; a null or empty message hides it.
     */
    @Override
    public LoadingDialog2 setMessage(CharSequence message)
    {
        // Kept here instead of passed to the base builder, so the message appears in the custom
        // view rather than as the dialog's own message.
        this.message = message;
        return this;
    }

    /**
     * Makes the dialog with a view of its own: a view has one parent, and a dialog fragment that is
     * shown again creates its dialog again.
     */
    @Override
    public AlertDialog create()
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.wp_loading_dialog2, null);
        ((ProgressBar) view.findViewById(R.id.wp_loading_dialog_progress)).setIndeterminate(indeterminate);
        TextView messageView = view.findViewById(R.id.wp_loading_dialog_message);
        messageView.setText(message);
        // Null or empty text hides the line, and GONE leaves no empty space beside the spinner.
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
        setView(view);
        return super.create();
    }
}
