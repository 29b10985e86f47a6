package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.DatePickerDialogBuilder;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A dialog fragment that contains a date picker.
 *
 */
public class DatePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {
    /**
     * The key used to store the default year of the date picker.
     */
    private static final String defaultYearKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#defaultYear";

    /**
     * The key used to store the default month of the date picker.
     */
    private static final String defaultMonthKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#defaultMonth";

    /**
     * The key used to store the default day of the date picker.
     */
    private static final String defaultDayKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#defaultDay";

    /**
     * The key used to store the message to be displayed by the date picker.
     */
    private static final String messageKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#message";

    /**
     * The key used to store the title of the confirmation button of the date picker.
     */
    private static final String acceptButtonKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#acceptButton";

    /**
     * The key used to store the title of the cancellation button of the date picker.
     */
    private static final String rejectButtonKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#rejectButton";

    /**
     * The key used to store the title of the date picker.
     */
    private static final String titleKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#title";

    /**
     * The key used to store the allowed dates of the date picker.
     */
    private static final String allowedDatesKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#allowedType";

    /**
     * The key used to store the time zone of the date picker.
     */
    private static final String timeZoneKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#tz";

    /**
     * The key used to store the selected year of the date picker.
     */
    private static final String selectedYearKey = null;

    /**
     * The key used to store the selected month of the date picker.
     */
    private static final String selectedMonthKey = null;

    /**
     * The key used to store the selected day of the date picker.
     */
    private static final String selectedDayKey = null;

    /**
     * The default year of the date picker.
     */
    private int defaultYear;

    /**
     * The default month of the date picker.
     */
    private int defaultMonth;

    /**
     * The default day of the date picker.
     */
    private int defaultDay;

    /**
     * The text to be set as the message of the date picker.
     */
    private CharSequence message;

    /**
     * The text to be set as the title of the date picker.
     */
    private CharSequence title;

    /**
     * The text to be set as the confirmation button of the date picker.
     */
    private CharSequence acceptButton;

    /**
     * The text to be set as the cancellation button of the date picker.
     */
    private CharSequence rejectButton;

    /**
     * The action to be recorded and returned to the host when the picker is dismissed.
     */
    private DismissAction dismissAction = DismissAction.Cancel;

    /**
     * The host of the date picker.
     */
    private DatePickerHost host;

    /**
     * The allowed values for the date picker.
     */
    private AllowedDates allowedDates;

    /**
     * The time zone in which the date picker should be set.
     */
    private TimeZone timeZone;

    /**
     * The year selected.
     */
    private int selectedYear;

    /**
     * The month selected.
     */
    private int selectedMonth;

    /**
     * The day selected.
     */
    private int selectedDay;

    /**
     * Create a new fragment that will hold a date picker.
     * @param defaultYear The initial default year
     * @param defaultMonth The initial default month
     * @param defaultDay The initial default day
     * @param allowedDates The valid dates for which the date picker should be limited
     * @param timeZone The time zone for the date picker
     */
    public DatePickerFragment(int defaultYear, int defaultMonth, int defaultDay, AllowedDates allowedDates, TimeZone timeZone) {
        // Force the allowed dates.
        this.allowedDates = allowedDates;

        // Ensure that a time zone is set.
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();

        // For the default date, if any one component is missing, default it to the current date.
        if (defaultYear < 0 || defaultMonth < 0 || defaultDay < 0) {
            // A negative component means unspecified, and only those components take today's value
            // in the picker's time zone. For example, (-1, 3, 10) keeps month 3 (April, zero-based
            // like Calendar.MONTH) and day 10, and uses the current year.
            Calendar now = Calendar.getInstance(this.timeZone, LocaleUtil.getCurrentLocale());
            defaultYear = defaultYear < 0 ? now.get(Calendar.YEAR) : defaultYear;
            defaultMonth = defaultMonth < 0 ? now.get(Calendar.MONTH) : defaultMonth;
            defaultDay = defaultDay < 0 ? now.get(Calendar.DAY_OF_MONTH) : defaultDay;
        }

        this.defaultYear = defaultYear;
        this.defaultMonth = defaultMonth;
        this.defaultDay = defaultDay;
    }

    /**
     * Creates a new fragment that will hold a date picker.
     */
    public DatePickerFragment() {
        // The framework needs this no-argument constructor to recreate the fragment. All
        // components are -1, so the default becomes today, with no date limits and the device's
        // default time zone.
        this(-1, -1, -1, AllowedDates.All, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the bundle is not empty, retrieve the state.
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. Each key here must match the key used when
            // saving.
            this.defaultYear = savedInstanceState.getInt(defaultYearKey);
            this.defaultMonth = savedInstanceState.getInt(defaultMonthKey);
            this.defaultDay = savedInstanceState.getInt(defaultDayKey);

            // The value was saved with name(), so valueOf finds it. Renaming an AllowedDates
            // constant breaks restoring state saved under the old name.
            this.allowedDates = AllowedDates.valueOf(savedInstanceState.getString(allowedDatesKey));

            // The value was saved with getID(). TimeZone.getTimeZone falls back to GMT for an ID
            // it does not know.
            this.timeZone = TimeZone.getTimeZone(savedInstanceState.getString(timeZoneKey));

            this.message = savedInstanceState.getCharSequence(messageKey);
            this.title = savedInstanceState.getCharSequence(titleKey);
            this.acceptButton = savedInstanceState.getCharSequence(acceptButtonKey);
            this.rejectButton = savedInstanceState.getCharSequence(rejectButtonKey);

            // Restore the day, month, and year selected(in case of a rotation of the device while the dialog is up for example).
            this.selectedYear = savedInstanceState.getInt(selectedYearKey);
            this.selectedMonth = savedInstanceState.getInt(selectedMonthKey);
            this.selectedDay = savedInstanceState.getInt(selectedDayKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the settings from the setters and constructor through recreation. Without this, a
        // rebuilt fragment would show today with default labels.
        super.onSaveInstanceState(outState);

        // When being saved, store multiple arguments as are necessary.
        outState.putInt(defaultYearKey, this.defaultYear);
        outState.putInt(defaultMonthKey, this.defaultMonth);
        outState.putInt(defaultDayKey, this.defaultDay);

        // timeZone is never null here, because the constructor replaces null with the default
        // zone.
        outState.putString(timeZoneKey, this.timeZone.getID());
        outState.putCharSequence(messageKey, this.message);
        outState.putString(allowedDatesKey, this.allowedDates.name());
        outState.putCharSequence(titleKey, this.title);
        outState.putCharSequence(acceptButtonKey, this.acceptButton);
        outState.putCharSequence(rejectButtonKey, this.rejectButton);

        // The selected year, month, and day.
        outState.putInt(selectedYearKey, this.selectedYear);
        outState.putInt(selectedMonthKey, this.selectedMonth);
        outState.putInt(selectedDayKey, this.selectedDay);
    }

    /**
     * Sets the message of the date picker.
     * @param message The text to be set as the message
     */
    public void setMessage(CharSequence message) {
        // Takes effect only if called before onCreateDialog builds the dialog.
        this.message = message;
    }

    /**
     * Sets the title of the date picker.
     * @param title The text to be set as the title
     */
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * Sets the text of the confirmation button.
     * @param acceptButton The text to be set as the confirmation button.
     */
    public void setAcceptButton(CharSequence acceptButton) {
        this.acceptButton = acceptButton;
    }

    /**
     * Sets the text of the cancellation button.
     * @param rejectButton The text to be set as the cancellation button.
     */
    public void setRejectButton(CharSequence rejectButton) {
        this.rejectButton = rejectButton;
    }

    /**
     * Create a new instance of DatePickerDialog and return it.
     * @param savedInstanceState Supplies the previously saved instance state, if any
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the dialog builder.
        DatePickerDialogBuilder builder = new DatePickerDialogBuilder(getActivity());

        // Create calendar instance for supplied time zone.
        Calendar calendar = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());

        // Clear the calendar to return zeroed values for all the fields
        calendar.clear();

        // Set the day, month, year.
        calendar.set(defaultYear, defaultMonth, defaultDay);

        // Assign it to the builder.
        builder.setDate(calendar);

        // Set the selected date to the year, month, day.
        // Do this regardless if it comes out of a saved instance state.
        selectedYear = defaultYear;
        // The selection is reset to the default every time the dialog is built. Pressing accept
        // without touching the picker therefore reports the default date.
        selectedMonth = defaultMonth;
        selectedDay = defaultDay;

        // Set the sub message if it's not empty.
        if (!TextUtil.isEmpty(message)) {
            builder.setMessage(message);
        }

        // Set the option buttons, both reporting their clicks to this fragment.
        CharSequence alternateButton = this.rejectButton;
        // Local copies are defaulted below so the fields stay empty, and a later rebuild applies
        // the defaults again.
        CharSequence acceptButton = this.acceptButton;

        // Default these buttons if they're empty.
        if (TextUtil.isEmpty(alternateButton)) {
            // The negative button defaults to a leave-unspecified label, and clicking it reports
            // -1 for every component.
            alternateButton = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }

        if (TextUtil.isEmpty(acceptButton)) {
            acceptButton = getString(R.string.wp_generic_done);
        }

        // Set them.
        builder.setNegativeButton(alternateButton, this);
        // Both buttons report to this fragment, and onClick tells them apart by which.
        builder.setPositiveButton(acceptButton, this);

        // Set the title if it's not empty.
        if (!TextUtil.isEmpty(this.title)) {
            builder.setTitle(this.title);
        }

        // Listen for the dialog being dismissed.
        builder.setOnDismissListener(this);

        // Let the picker part of the builder know that the fragment is the host.
        builder.setOnDateChangedListener(this);

        // Set the allowed dates.
        Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());

        // All sets no bound. Past caps the picker at now, and Future starts it at now, so today
        // stays selectable in both.
        switch (this.allowedDates) {
            case Past:
                // Set it to limit up to now and no further into the future.
                builder.setMaxDate(now);
                break;
            case Future:
                // Set it to limit from now and no further into the past.
                builder.setMinDate(now);
                break;
        }

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Allow the host to be set.
        try {
            // The host must implement DatePickerHost. The cast failure is rethrown with a message
            // that names the interface.
            this.host = (DatePickerHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " does not implement " + DatePickerHost.class.getName());
        }
    }

    /**
     * monthOfYear is zero-based like Calendar.MONTH, so the stored values use the same scale as
     * the defaults.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Ensure that the date picked is set.
        this.selectedYear = year;
        this.selectedMonth = monthOfYear;
        this.selectedDay = dayOfMonth;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Depending on the option button selected, notify the host of what should happen.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                this.dismissAction = DismissAction.Select;
                if (this.host != null) {
                    // Reports the last date seen by onDateChanged, or the default if the picker
                    // was not changed.
                    this.host.onDateSet(this, this.selectedYear, this.selectedMonth, this.selectedDay);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                this.dismissAction = DismissAction.Select;
                if (this.host != null) {
                    // -1 for all three is the unspecified marker, the same one the constructor
                    // accepts.
                    this.host.onDateSet(this, -1, -1, -1);
                }
                break;
            // No neutral button is set, so this case and default do nothing.
            case DialogInterface.BUTTON_NEUTRAL:
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Notify the host if the dialog is dismissed.
        if (this.host != null) {
            // Clicking a button also dismisses the dialog, so this runs after any onDateSet from
            // onClick. A button click sets dismissAction to Select, so only other dismissals
            // report onDateCancelled.
            switch (this.dismissAction) {
                case LeaveUnspecified:
                    this.host.onDateSet(this, -1, -1, -1);
                    break;
                case Cancel:
                    this.host.onDateCancelled();
                    break;
                case Select:
                default:
                    break;
            }

            // Clearing the host stops further callbacks until the fragment is attached again.
            this.host = null;
        }
    }

    /**
     * The action taken when the dialog is dismissed.
     */
    private enum DismissAction {
        /**
         * The user selects a value.
         */
        Select,

        /**
         * The user left the value unspecified.
         */
        LeaveUnspecified,

        /**
         * The user cancelled the date selection.
         */
        Cancel
    }

    /**
     * Enumeration of allowed dates for the date picker to support.
     */
    public enum AllowedDates {
        /**
         * Indicates that anything can be supported, without limitation.
         */
        All,

        /**
         * Indicates that only past dates should be allowed, up to the current date.
         */
        Past,

        /**
         * Indicates that only future dates are allowed, including the current date.
         */
        Future
    }

    /**
     * The class of a host for the date picker that will be notified upon categorized events.
     */
    public interface DatePickerHost {
        /**
         * Invoked when the user has selected a valid date.
         * @param picker The date picker that contains the selected date
         * @param year The year selected
         * @param month The month selected
         * @param day The day selected
         */
        boolean onDateSet(DatePickerFragment picker, int year, int month, int day);

        /**
         * Invoked when the date selection picker has been cancelled.
         */
        void onDateCancelled();
    }
}
