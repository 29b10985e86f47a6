/*
 * Lets the user choose how often a task repeats with two NumberPickers, one for the count and one
 * for the unit (no repetition, days or weeks). The choice is kept as a number of days plus a
 * one-time flag: syncPickers turns those into picker positions when the dialog is built, and
 * commitSelection turns the positions back after every change. Starting values come from the saved
 * state or else from newInstance's arguments, and results go to the target fragment when it
 * implements RepetitionDialogListener.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.todo.R;

import java.text.NumberFormat;

/**
 * Allows the user to set a custom repetition time
 */
@SuppressWarnings("CPD-START")
public class RepetitionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Each constant's value is also its position in the unit picker and its index in the label
     * arrays.
     */
    private enum RepetitionUnit {
        ONCE(0),
        DAY(1),
        WEEK(2);

        private int _value;
        RepetitionUnit(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
        /**
         * Any value other than 0 or 1 maps to WEEK.
         */
        public static RepetitionUnit getMode(int value) {
            switch (value) {
                case 0:
                    return ONCE;
                case 1:
                    return DAY;
                case 2:
                default:
                    return WEEK;
            }
        }
    }

    /**
     * Filled in onCreate with the localized numbers 1 to 30; index i shows the number i + 1.
     */
    private static final String[] quantityLabels = new String[30];
    /**
     * The static label arrays are shared by all instances, and onCreate overwrites these English
     * entries with localized strings.
     */
    private static final String[] singularUnitLabels = new String[] {
            "Once",
            "Day",
            "Week"
    };
    private static final String[] pluralUnitLabels = new String[] {
            "Once",
            "Days",
            "Weeks"
    };
    /**
     * Single blank entry shown in the count picker while no repetition is chosen.
     */
    private static final String[] onceLabel = new String[] {" "};

    /**Interface for a fragment that hosts repetition dialogs.  The following interactions are listened for:
     *  - Selected repetition
     *  - Cancellation or dismissal event
     */
    public interface RepetitionDialogListener {
        void onRepetitionSet(int repetition, boolean once);
        void onRepetitionCancelled(int repetition, boolean once);
    }

    /**
     * Repetition interval in days, or 1 when oneTime is set; two weeks is stored as 14.
     */
    private int quantity;
    private boolean oneTime;

    private NumberPicker quantityPicker;
    private NumberPicker unitPicker;
    private final NumberFormat numberFormat = NumberFormat.getInstance();

    public static RepetitionDialogFragment newInstance(int repetitionDays, boolean once) {
        RepetitionDialogFragment frag = new RepetitionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("RepetitionDialog.Quantity", repetitionDays);
        args.putBoolean("RepetitionDialog.Once", once);
        frag.setArguments(args);
        return frag;
    }

    //Responds to a change in the first picker.
    private void onUnitChanged(int newUnit) {
        // Picker index 0 means a count of 1, so any higher index switches to the plural unit
        // labels; index 2 shows a count of 3 with "Weeks".
        if(newUnit > 0){
            //only use the plural version for different than a singular hit
            unitPicker.setDisplayedValues(pluralUnitLabels);
        }else{
            unitPicker.setDisplayedValues(singularUnitLabels);
        }
        commitSelection();
    }

    //Stores current repetition selection
    private void applyRepetition(int newUnit, int newQuantity){
        // The first argument is the count picker's index and the second the unit picker's index,
        // which selects the mode. Count index 2 with WEEK gives (2 + 1) * 7 = 21 days; with DAY it
        // gives 3.
        switch (RepetitionUnit.getMode(newQuantity)) {
            case ONCE:
                oneTime = true;
                quantity = 1;
                break;
            case DAY:
                oneTime = false;
                quantity = newUnit + 1;
                break;
            case WEEK:
                oneTime = false;
                quantity = (newUnit + 1) * 7;
                break;
        }
    }

    //Loads data from the saved state, else from the arguments
    private void restoreState(Bundle savedInstanceState) {
        // Saved state comes first because it holds the user's latest choice; the arguments only
        // give the starting values.
        if(!readState(savedInstanceState)){
            readState(getArguments());
        }
    }

    //Sets up the picker data for the provided selection.
    private void onModeSelected(RepetitionUnit mode){
        configurePickers(mode);
        // Recomputes the stored repetition from the reset pickers, so changing the unit resets the
        // count to 1.
        onUnitChanged(quantityPicker.getValue());
    }

    //Initializes the fragment's pickers
    private void setupPickers(){
        quantityPicker.setMinValue(0);
        // The labels are set before the max value, and the formatter returns the same labels, so
        // values are shown as these strings.
        quantityPicker.setDisplayedValues(quantityLabels);
        quantityPicker.setMaxValue(quantityLabels.length - 1);
        quantityPicker.setFormatter(new NumberPicker.Formatter() {  // pass in int value return display value
            @Override
            public String format(int value) {
                return quantityLabels[value];
            }
        });
        quantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onUnitChanged(newVal);
            }
        });

        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(2);
        unitPicker.setDisplayedValues(singularUnitLabels);
        unitPicker.setFormatter(new NumberPicker.Formatter() {  // pass in int value return display value
            @Override
            public String format(int value) {
                // Reads the labels currently shown, so it follows the singular or plural switch
                // made in onUnitChanged.
                return unitPicker.getDisplayedValues()[value];
            }
        });
        unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onModeSelected(RepetitionUnit.getMode(newVal));
            }
        });
    }

    //Helper to handle simple picker configuration
    private void configurePickers(RepetitionUnit mode) {
        switch (mode) {
            case ONCE:
                //Set to one-time task (no repetition)
                quantityPicker.setMaxValue(0);
                // For no repetition the count picker holds only the blank label and is disabled.
                quantityPicker.setMinValue(0);
                quantityPicker.setDisplayedValues(onceLabel);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(false);
                break;
            case DAY:
            case WEEK:
                //Reset the repetition to the minimum valid rep time
                quantityPicker.setDisplayedValues(quantityLabels);
                quantityPicker.setMinValue(0);
                // Days allow counts up to 30 (index 29) and weeks up to 4 (index 3).
                quantityPicker.setMaxValue((mode == RepetitionUnit.DAY) ? quantityLabels.length-1 : 3);
                // The count goes back to index 0, a count of 1.
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(true);
                break;
        }
    }

    /**
     * Returns true only when the quantity key is present; the once flag keeps its previous value
     * when its key is missing.
     */
    private boolean readState(@Nullable Bundle state) {
        if(state == null){
            return false;
        }
        //Get repetition time.
        if(state.containsKey("RepetitionDialog.Quantity")) {
            quantity = state.getInt("RepetitionDialog.Quantity");
            if(state.containsKey("RepetitionDialog.Once")){
                oneTime = state.getBoolean("RepetitionDialog.Once");
            }
            return true;
        }
        return false;
    }

    /**
     * A whole number of weeks is shown as weeks: 14 days becomes week index 1, while 10 days
     * becomes day index 9.
     */
    private void syncPickers(){
        if (oneTime) {
            //no repetition set up
            unitPicker.setValue(RepetitionUnit.ONCE.getValue());
            configurePickers(RepetitionUnit.ONCE);
        } else if (quantity % 7 == 0){
            //If we have increments of 7, we can just store as a week quantity
            configurePickers(RepetitionUnit.WEEK);
            quantityPicker.setValue((quantity / 7) - 1);
            unitPicker.setValue(RepetitionUnit.WEEK.getValue());
        }else{
            configurePickers(RepetitionUnit.DAY);
            quantityPicker.setValue(quantity - 1);
            unitPicker.setValue(RepetitionUnit.DAY.getValue());
        }
        // Refreshes the unit labels and stores the repetition derived from the pickers just set.
        onUnitChanged(quantityPicker.getValue());
    }

    private @Nullable RepetitionDialogListener getListener(){
        Fragment f = getTargetFragment();

        // If the target is not a listener, there is no one to notify
        if (f instanceof RepetitionDialogListener) {
            return (RepetitionDialogListener) f;
        }

        return null;
    }

    //Set the repetition choice to the values specified in the UI spinners
    private void commitSelection(){
        // Called on every picker change as well as on the buttons, so quantity and oneTime follow
        // the pickers.
        applyRepetition(quantityPicker.getValue(), unitPicker.getValue());
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Both buttons store the current picker values first; the positive one reports them as set
        // and the negative one as cancelled.
        if (i == DialogInterface.BUTTON_POSITIVE) {
            commitSelection();

            if (getListener() != null) {
                getListener().onRepetitionSet(quantity, oneTime);
            }

        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
            commitSelection();

            if (getListener() != null) {
                getListener().onRepetitionCancelled(quantity, oneTime);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);

        //Generate string labels for picker so it doesn't try to translate by value
        for(int i = 1; i <= quantityLabels.length; i++) {
            // i runs from 1 to 30 and fills index i - 1.
            quantityLabels[i - 1] = numberFormat.format(i);
        }

        // When resources are present, the unit names are replaced by localized ones, using plural
        // quantities 1 and 2 for the singular and plural forms.
        if (getContext().getResources() != null) {
            singularUnitLabels[RepetitionUnit.ONCE.getValue()] = getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            pluralUnitLabels[RepetitionUnit.ONCE.getValue()] = getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            singularUnitLabels[RepetitionUnit.DAY.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 1);
            pluralUnitLabels[RepetitionUnit.DAY.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 2);
            singularUnitLabels[RepetitionUnit.WEEK.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 1);
            pluralUnitLabels[RepetitionUnit.WEEK.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 2);
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        //Set up view
        View v = getActivity().getLayoutInflater().inflate(R.layout.wp_pct_repetition, null);

        //Configure custom pickers
        quantityPicker = (NumberPicker) v.findViewById(R.id.pctDetailNumberSpinner);
        unitPicker = (NumberPicker)v.findViewById(R.id.pctDetailUnitSpinner);
        // The pickers need their ranges and labels before syncPickers sets their values.
        setupPickers();

        syncPickers();

        //Create dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, this);
        builder.setNegativeButton(R.string.wp_todo_personalize_timepicker_cancel, this);
        builder.setOnDismissListener(this);
        builder.setView(v);
        final Dialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Any dismissal with a listener present commits the current picker values and reports them
        // through onRepetitionCancelled.
        if (getListener() != null) {
            commitSelection();
            getListener().onRepetitionCancelled(quantity, oneTime);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys as the arguments, so readState can read either bundle.
        outState.putInt("RepetitionDialog.Quantity", quantity);
        outState.putBoolean("RepetitionDialog.Once", oneTime);
    }
}
