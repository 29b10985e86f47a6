/*
 * Shows a debug dialog that builds a MyChartGeofence from four typed fields and hands it to a
 * listener, without storing or registering it. onCreateDialog fills the location fields from
 * LocationTracker's last location and the radius with 100, and the Add button parses the fields
 * and calls onGeofenceAdded. onDismiss reports every close, whichever button was pressed, through
 * onDialogDismissed. The listener must be set by the caller; with none set, a parsed fence is
 * dropped.
 */
package epic.mychart.android.library.geofence;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.general.PatientContext2;

/**
 * Debug dialog that makes a test geofence from an ID, a latitude, a longitude and a radius. The
 * location fields start at the last known location.
 */
public class AddGeofenceDebugFragment extends DialogFragment
{
    /**
     * Told when a geofence was made and when the dialog closes.
     */
    public interface OnGeofenceAddedListener
    {
        void onGeofenceAdded(DialogFragment dialog, MyChartGeofence geofence);

        void onDialogDismissed(DialogFragment dialog);
    }

    /**
     * Held only in this instance; set after the fragment is made, so a dialog re-created by the
     * system has no listener until it is set again.
     */
    private OnGeofenceAddedListener listener;

    public void setOnGeofenceAddedListener(OnGeofenceAddedListener listener)
    {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The form is built in code, one EditText per value in a vertical layout, so no layout
        // resource is needed.
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText idField = addField(form, "Request ID", InputType.TYPE_CLASS_TEXT);
        final EditText latField = addField(form, "Latitude", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        final EditText lngField = addField(form, "Longitude", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The radius field has no signed flag, so a negative radius can't be typed, while latitude
        // and longitude can be negative.
        final EditText radiusField = addField(form, "Radius (m)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // With no last known location the latitude and longitude fields stay empty, and pressing
        // Add then fails to parse and makes no fence.
        Location last = LocationTracker.getInstance(requireContext()).getLastLocation();
        if (last != null)
        {
            latField.setText(String.valueOf(last.getLatitude()));
            lngField.setText(String.valueOf(last.getLongitude()));
        }
        radiusField.setText("100");

        return new AlertDialog.Builder(requireContext())
                .setTitle("Add Geofence")
                .setView(form)
                .setPositiveButton("Add", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // All four values are parsed inside the try, so an empty or unreadable
                            // radius also leaves the fence unmade. The fence takes its
                            // organization from PatientContext2.getCurrentOrgId() at the time of
                            // the click.
                            LatLng location = new LatLng(Double.parseDouble(latField.getText().toString()),
                                    Double.parseDouble(lngField.getText().toString()));
                            MyChartGeofence fence = new MyChartGeofence(idField.getText().toString(),
                                    PatientContext2.getCurrentOrgId(), location,
                                    Float.parseFloat(radiusField.getText().toString()));
                            if (listener != null)
                            {
                                listener.onGeofenceAdded(AddGeofenceDebugFragment.this, fence);
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                            // Unreadable coordinates: no fence is made.
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        // Called after either button closes the dialog and also when it is cancelled, so the
        // listener hears of each close exactly once per dismissal.
        super.onDismiss(dialog);
        if (listener != null)
        {
            listener.onDialogDismissed(this);
        }
    }

    /**
     * Adds the field to the form and returns it so the click handler can read its text later.
     */
    private static EditText addField(LinearLayout form, String hint, int inputType)
    {
        EditText field = new EditText(form.getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }
}
