/*
 * Shows a platform TimePicker inside an AlertDialog. The start time, title and button labels live
 * in the fragment arguments, so they survive recreation. The positive button asks the listener
 * through onTimeSelected and closes the dialog only when it returns true, or when no listener is
 * found. Every close, whether by a button or by back, ends in onTimeSelectionChanged. The listener
 * is a plain field that is lost on recreation, so getListener falls back to a parent or target
 * fragment that implements the interface.
 */
package com.brivitra.patientengagement.todo.shared;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog to pick a time of day. The listener decides whether a picked time is accepted; the
 * dialog closes only then.
 */
public class TimePickerDialog extends DialogFragment {

    /**
     * Which minutes the picker offers; All offers every minute.
     */
    public enum Mode {
        All
    }

    /**
     * Receives the picked time and the closing of the dialog.
     */
    public interface TimePickerListener {
        /**
         * Called when the dialog closes.
         */
        void onTimeSelectionChanged(boolean timeClosed);

        /**
         * Called with the picked time when the user confirms it.
         *
         * @return true to accept the time and close the dialog.
         */
        boolean onTimeSelected(TimePickerDialog dialog, int hourOfDay, int minute);
    }

    /**
     * The hour and minute keys serve both the arguments and the saved state; onCreateDialog
     * prefers the saved state.
     */
    private static final String KEY_HOUR = "TimePickerDialog.hour";
    private static final String KEY_MINUTE = "TimePickerDialog.minute";
    private static final String KEY_MODE = "TimePickerDialog.mode";
    private static final String KEY_TITLE = "TimePickerDialog.title";
    private static final String KEY_POSITIVE = "TimePickerDialog.positive";
    private static final String KEY_NEGATIVE = "TimePickerDialog.negative";

    private TimePickerListener listener;
    private TimePicker timePicker;

    /**
     * @param hourOfDay The hour shown first, 0 to 23.
     * @param minute The minute shown first.
     * @param mode Which minutes are offered.
     * @param title The dialog title, or null for none.
     */
    public static TimePickerDialog newInstance(int hourOfDay, int minute, Mode mode, @Nullable String title) {
        TimePickerDialog dialog = new TimePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR, hourOfDay);
        args.putInt(KEY_MINUTE, minute);
        args.putString(KEY_MODE, mode.name());
        args.putString(KEY_TITLE, title);
        dialog.setArguments(args);
        return dialog;
    }

    public TimePickerDialog setPositiveButtonText(String text) {
        // Writes into the bundle made by newInstance. It must therefore be called on an instance
        // from newInstance, and before the dialog is created, because onCreateDialog reads the
        // labels at that point.
        getArguments().putString(KEY_POSITIVE, text);
        return this;
    }

    public TimePickerDialog setNegativeButtonText(String text) {
        getArguments().putString(KEY_NEGATIVE, text);
        return this;
    }

    public TimePickerDialog setListener(TimePickerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The listener set on the dialog or, after the dialog was recreated, the fragment that showed
     * it.
     */
    @Nullable
    private TimePickerListener getListener() {
        if (listener == null) {
            if (getParentFragment() instanceof TimePickerListener) {
                // The parent fragment is checked first; it is the fragment that showed the dialog
                // when a child fragment manager was used.
                listener = (TimePickerListener) getParentFragment();
            } else if (getTargetFragment() instanceof TimePickerListener) {
                listener = (TimePickerListener) getTargetFragment();
            }
        }
        return listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A dialog made without newInstance falls back to an empty bundle: hour 0, minute 0, no
        // title and the default labels.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        timePicker = new TimePicker(requireContext());
        // The 12 or 24 hour face follows the device setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(requireContext()));
        // After recreation the picker shows the time the user had turned to, not the starting
        // time.
        int hour = savedInstanceState != null ? savedInstanceState.getInt(KEY_HOUR) : args.getInt(KEY_HOUR);
        int minute = savedInstanceState != null ? savedInstanceState.getInt(KEY_MINUTE) : args.getInt(KEY_MINUTE);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(timePicker);
        if (args.getString(KEY_TITLE) != null) {
            builder.setTitle(args.getString(KEY_TITLE));
        }
        String positive = args.getString(KEY_POSITIVE);
        String negative = args.getString(KEY_NEGATIVE);
        // A null click listener only creates the button; its real handler is set in onShow, once
        // the button exists.
        builder.setPositiveButton(positive != null ? positive : getString(android.R.string.ok), null);
        builder.setNegativeButton(negative != null ? negative : getString(android.R.string.cancel), null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button closes the dialog only when the listener accepts the time.
                Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimePickerListener current = getListener();
                        // With no listener the dialog always closes. With one, a false return
                        // keeps it open on the chosen time.
                        if (current == null || current.onTimeSelected(TimePickerDialog.this, timePicker.getHour(), timePicker.getMinute())) {
                            dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when the dialog was never created, so only a picker that exists saves its time.
        if (timePicker != null) {
            outState.putInt(KEY_HOUR, timePicker.getHour());
            outState.putInt(KEY_MINUTE, timePicker.getMinute());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires on every dismissal, including after an accepted time, so this call alone does not
        // tell the listener whether a time was picked.
        TimePickerListener current = getListener();
        if (current != null) {
            current.onTimeSelectionChanged(true);
        }
    }
}
