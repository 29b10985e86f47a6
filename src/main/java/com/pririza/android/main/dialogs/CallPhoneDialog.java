/*
 * Shows a confirmation dialog before opening the phone dialer. newInstance stores the name and
 * number in the fragment arguments, and onCreateDialog reads them back into fields. The OK
 * listener later uses those fields to build a tel: URI with dashes and parentheses removed, then
 * hands it to the dialer. If the fragment has no arguments, a plain error dialog is shown instead.
 */
package com.pririza.android.main.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class CallPhoneDialog extends DialogFragment {
    /**
     * Bundle keys shared by newInstance, which writes the values, and onCreateDialog, which reads
     * them.
     */
    private static final String ARG_NAME = "ARG_NAME";
    private static final String ARG_PHONE_NUMBER = "ARG_PHONE_NUMBER";
    /**
     * Copied from the arguments in onCreateDialog and read later by the OK click listener; either
     * may be null.
     */
    String mName;
    String mPhoneNumber;

    /**
     * Either value may be null: a null name gives a generic prompt, and a null phone gives a toast
     * on OK instead of the dialer.
     */
    public static CallPhoneDialog newInstance(String name, String phone) {
        Bundle args = new Bundle();

        args.putString(ARG_NAME, name);
        args.putString(ARG_PHONE_NUMBER, phone);

        CallPhoneDialog fragment = new CallPhoneDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments there is no number to dial, so only an error message with a
        // dismiss-only OK button is returned.
        if (getArguments() == null) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("Error calling. Please try again.")
                    .setPositiveButton("OK",null)
                    .create();
        } else {
            mName = getArguments().getString(ARG_NAME);
            mPhoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String str;
        // Example: name "Main Office" produces "Are you sure you would like to call Main Office?".
        if (mName == null) {
            str = "Are you sure you would like to call?";
        } else {
            str = "Are you sure you would like to call " + mName + "?";
        }

        builder.setTitle("Are You Sure?")
                .setMessage(str)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mPhoneNumber != null) {
                            try {
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call, so the user still confirms there.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                // Only dashes and parentheses are stripped. Example: "(704)
                                // 555-1234" becomes "704 5551234", keeping the space.
                                String phone = mPhoneNumber.replace("-", "");
                                phone = phone.replace("(","");
                                phone = phone.replace(")","");
                                callIntent.setData(Uri.parse("tel:" + phone));
                                startActivity(callIntent);
                            } catch (ActivityNotFoundException activityException) {
                                Log.e("Couldn't call phone #", "Call failed", activityException);
                            }
                        } else {
                            // Shown when no number was passed in; the text uses mName exactly as
                            // it was passed.
                            Toast.makeText(getActivity(), mName + " does not currently have a primary phone number.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the dialog without dialing.
                        dialog.cancel();
                    }
                });

        return builder.create();
    }
}
