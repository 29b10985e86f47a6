package com.brivitra.patientengagement.shareeverywhere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A dialog allowing requesting a new code under a given accessor name.
 */
public class TokenRequestDialogFragment extends DialogFragment {

    /**
     * Not kept in arguments. After recreation it stays null until setListener is called again, and
     * callbacks are skipped while it is null.
     */
    private TokenRequestListener listener;

    /**
     * Creates a new instance of TokenRequestDialogFragment.
     */
    public static TokenRequestDialogFragment newInstance() {
        return new TokenRequestDialogFragment();
    }

    /**
     * Interface to listen for actions taken by the user on the {@code TokenRequestDialogFragment}.
     */
    public interface TokenRequestListener {
        /**
         * Called when a dialog for requesting a new code under a particular name is dismissed.
         */
        void onCancelTokenRequest();

        /**
         * Called when the user confirms the request for a new code under a particular name.
         * @param accessorName The name under which to request a new code.
         */
        void onConfirmTokenRequest(String accessorName);
    }

    /**
     * Gets the "Request" button from the alert dialog.
     */
    private Button getPositiveButton() {
        // Returns null before the dialog exists, so every caller checks for null.
        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog == null) {
            return null;
        }
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Gets the {@code EditText} within the dialog for obtaining the accessor name.
     */
    private EditText getTokenEditText() {
        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog == null) {
            return null;
        }
        return (EditText)dialog.findViewById(R.id.wp_share_everywhere_alert_edittext);
    }

    /**
     * Set up the {@code TextWatcher} and {@code InputFilter}s for validating the input field.
     */
    private void initInputValidation() {
        EditText tokenEditText = getTokenEditText();
        if(tokenEditText == null) {
            return;
        }

        tokenEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // N/A
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // N/A
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or whitespace-only names keep the request button disabled.
                boolean enabled = !StringUtils.isNullOrWhiteSpace(s);
                Button button = getPositiveButton();
                if(button != null) {
                    button.setEnabled(enabled);
                }
            }
        });

        // setFilters replaces any filters set in the layout, so this character set filter is the
        // only one applied.
        tokenEditText.setFilters(new InputFilter[] { new CharacterSetInputFilter(getContext()) });
    }

    /**
     * Sets a TokenRequestListener for future dialog actions with this instance.
     *
     * @param listener The TokenRequestListener to add to this instance.
     */
    public void setListener(TokenRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(listener != null) {
            listener.onCancelTokenRequest();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getContext().getString(R.string.wp_share_everywhere_alert_title));
        dialogBuilder.setMessage(getContext().getString(R.string.wp_share_everywhere_alert_message));

        // Inflate this fragment's layout and set as custom view in the dialog.
        dialogBuilder.setView(R.layout.wp_sew2_request_token_alert_fragment);

        // Hook up positive button
        dialogBuilder.setPositiveButton(R.string.wp_share_everywhere_alert_button_request,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Stays empty if the edit text can't be found. The listener is still called with
                // it.
                String accessorName = "";
                EditText editText = getTokenEditText();
                if(editText != null) {
                    accessorName = editText.getText().toString();
                }

                if(TokenRequestDialogFragment.this.listener != null) {
                    TokenRequestDialogFragment.this.listener.onConfirmTokenRequest(accessorName);
                }
            }
        });

        // Hook up negative button
        dialogBuilder.setNegativeButton(R.string.wp_share_everywhere_alert_button_cancel,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked cancel.
                if(TokenRequestDialogFragment.this.listener != null) {
                    TokenRequestDialogFragment.this.listener.onCancelTokenRequest();
                }
            }
        });

        return dialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Make sure the request button is disabled until input is given.
        Button button = getPositiveButton();
        if(button != null) {
            button.setEnabled(false);
        }

        // Set up here for the same reason: the custom view is inflated only once the dialog is
        // shown.
        initInputValidation();

        final EditText tokenText = getTokenEditText();
        if(tokenText != null) {
            tokenText.requestFocus();
            // Posted so the keyboard request runs after the dialog window has focus. An immediate
            // request can be ignored.
            tokenText.post(new Runnable() {
                @Override
                public void run() {
                    // Show keyboard.
                    InputMethodManager inputMgr = (InputMethodManager)getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.showSoftInput(tokenText, InputMethodManager.SHOW_IMPLICIT);

                    // Announce the alert message to accessibility services.
                    Context context = getContext();
                    tokenText.announceForAccessibility(context.getString(R.string.wp_share_everywhere_alert_message));
                }
            });
        }
    }
}
