/*
 * Shows a first-time prompt asking whether to turn on arrival geofencing, and stores the answer
 * through ArrivalMonitor.setGeofenceEnabled. Agreeing also starts an arrival check right away.
 * That check goes through the host activity when it is a PostLoginMyChartActivity, and through
 * ArrivalMonitor otherwise.
 */
package epic.mychart.android.library.geofence;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

public class GeofenceInitialAlertDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.wp_geofence_initial_alert_title);
        // The message string is a format that takes the app name and then the localized name of
        // the Account Settings feature.
        builder.setMessage(getContext().getString(R.string.wp_geofence_initial_alert,
                getContext().getString(R.string.app_name),
                SpringboardFeature.ACCOUNT_SETTINGS.getName(getContext())));

        builder.setPositiveButton(R.string.wp_geofence_initial_alert_yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ArrivalMonitor.setGeofenceEnabled(true, GeofenceInitialAlertDialog.this.getContext());

                if (getActivity() instanceof PostLoginMyChartActivity)
                {
                    ((PostLoginMyChartActivity) getContext()).checkArrival();
                }
                else
                {
                    ArrivalMonitor.checkArrival(getActivity());
                }
            }
        }).setNegativeButton(R.string.wp_geofence_initial_alert_no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ArrivalMonitor.setGeofenceEnabled(false, GeofenceInitialAlertDialog.this
                        .getContext());
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // cancelling the dialog is treated the same as declining
                ArrivalMonitor.setGeofenceEnabled(false, GeofenceInitialAlertDialog.this
                        .getContext());
                // The cast to AppointmentGeofence chooses which finishUpdate overload receives the
                // null argument.
                ArrivalMonitor.finishUpdate((AppointmentGeofence) null);
            }
        });

        AlertDialog dialog = builder.create();
        // Together with the touch-outside setting below, this stops back presses and outside taps
        // from dismissing the prompt, so the user must pick a button.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
