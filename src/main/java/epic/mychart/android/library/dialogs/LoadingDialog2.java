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
    private final ProgressBar progressBar;
    private final TextView messageView;

    public LoadingDialog2(Context context)
    {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.wp_loading_dialog2, null);
        progressBar = view.findViewById(R.id.wp_loading_dialog_progress);
        messageView = view.findViewById(R.id.wp_loading_dialog_message);
        setView(view);
    }

    /**
     * Sets whether the spinner shows no particular progress.
     */
    public LoadingDialog2 setIndeterminate(boolean indeterminate)
    {
        progressBar.setIndeterminate(indeterminate);
        return this;
    }

    /**
     * Shows the message beside the spinner; a null or empty message hides it.
     */
    @Override
    public LoadingDialog2 setMessage(CharSequence message)
    {
        messageView.setText(message);
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }
}
