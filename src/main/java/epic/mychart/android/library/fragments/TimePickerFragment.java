package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogBuilder;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dialog for picking an hour and minute. The host activity must implement TimePickerListener.
 * "Leave unspecified" is reported as -1, -1.
 */
public class TimePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener
{
    /**
     * Prefix for every argument and saved-state key below.
     */
    private final static String TAG = "epic.mychart.android.library.fragments.WPTimePickerFragment";
    private final static String TAG_DEFAULT_HOUR = TAG + "#defaultHour";
    private final static String TAG_DEFAULT_MIN = TAG + "#defaultMinute";
    private final static String TAG_TIMEZONE = TAG + "#tz";
    private final static String TAG_ALLOWED_TYPE = TAG + "#allowedType";

    private final static String TAG_MESSAGE = TAG + "#message";
    private final static String TAG_TITLE = TAG + "#title";

    private final static String TAG_ACCEPT_BUTTON = TAG + "#acceptButton";
    private final static String TAG_REJECT_BUTTON = TAG + "#rejectButton";

    private int defaultHour;
    private int defaultMinute;
    private TimeZone timeZone;
    private CharSequence message;
    private CharSequence title;

    private CharSequence acceptButton;
    private CharSequence rejectButton;

    /**
     * The type that the time picker is allowed to select for dates.
     */
    public enum AllowedType {
        /**
         * Allow either future or past dates.
         */
        All,
        /**
         * Only allow past dates.
         */
        Past,
        /**
         * Only allow future dates.
         */
        Future
    }
    private AllowedType allowedType;

    private boolean accepted;

    private TimePickerListener listener;
    /**
     * -1 means nothing has been selected yet. onCreateDialog replaces it with the default time.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;

    /**
     * Retreive a new instance of the time picker fragment pre-created with all of the arguments
     * needed to be displayed to the screen.
     * @param defaultHour The starting hour to show up on the time picker. Using a value less than
     *                    zero will get the current time for the specified time zone.
     *
     * @param defaultMinute The starting minute to show up on the time picker. Using a value less
     *                      than zero will get the current time for the specified
     *                      time zone.
     * @param type The type of dates that are allowed to be displayed and chosen.
     * @param tz The time zone to set any date and times for.
     * @return The created fragment.
     */
    public static TimePickerFragment newInstance(int defaultHour, int defaultMinute,
                                                 AllowedType type, TimeZone tz) {
        TimePickerFragment fragment = new TimePickerFragment();

        Bundle args = new Bundle();
        
        // Set the time zone.
        tz = tz == null ? TimeZone.getDefault() : tz;
        args.putString(TAG_TIMEZONE, tz.getID());

        // Use the default time if provided date is invalid (for current time)
        if (defaultHour < 0 || defaultMinute < 0)
        {
            Calendar now = Calendar.getInstance(tz, LocaleUtil.getCurrentLocale());
            defaultHour = defaultHour < 0 ? now.get(Calendar.HOUR_OF_DAY) : defaultHour;
            defaultMinute = defaultMinute < 0 ? now.get(Calendar.MINUTE) : defaultMinute;
        }

        args.putInt(TAG_DEFAULT_HOUR, defaultHour);
        args.putInt(TAG_DEFAULT_MIN, defaultMinute);
        // type must not be null. Its name is stored and read back with valueOf.
        args.putString(TAG_ALLOWED_TYPE, type.name());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Try the arguments first
        if (arguments != null && arguments.size() > 0)
        {
            defaultHour = arguments.getInt(TAG_DEFAULT_HOUR);
            defaultMinute = arguments.getInt(TAG_DEFAULT_MIN);
            // An unknown zone ID makes TimeZone.getTimeZone return GMT.
            timeZone = TimeZone.getTimeZone(arguments.getString(TAG_TIMEZONE));
            allowedType = AllowedType.valueOf(arguments.getString(TAG_ALLOWED_TYPE));
        }
        // Get information from the saved state if it was available.
        else if (savedInstanceState != null)
        {
            defaultHour = savedInstanceState.getInt(TAG_DEFAULT_HOUR);
            defaultMinute = savedInstanceState.getInt(TAG_DEFAULT_MIN);
            allowedType = AllowedType.valueOf(savedInstanceState.getString(TAG_ALLOWED_TYPE));
            timeZone = TimeZone.getTimeZone(savedInstanceState.getString(TAG_TIMEZONE));
            message = savedInstanceState.getCharSequence(TAG_MESSAGE);
            title = savedInstanceState.getCharSequence(TAG_TITLE);
            acceptButton = savedInstanceState.getCharSequence(TAG_ACCEPT_BUTTON);
            rejectButton = savedInstanceState.getCharSequence(TAG_REJECT_BUTTON);
        }
        // Use the current time as the default.
        else
        {
            timeZone = TimeZone.getDefault();
            Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
            defaultHour = now.get(Calendar.HOUR_OF_DAY);
            defaultMinute = now.get(Calendar.MINUTE);
            allowedType = AllowedType.All;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(TAG_DEFAULT_HOUR, defaultHour);
        outState.putInt(TAG_DEFAULT_MIN, defaultMinute);
        // timeZone and allowedType are set on every onCreate branch, so they are non-null here.
        outState.putString(TAG_TIMEZONE, timeZone.getID());
        outState.putCharSequence(TAG_MESSAGE, message);
        outState.putString(TAG_ALLOWED_TYPE, allowedType.name());
        outState.putCharSequence(TAG_TITLE, title);
        outState.putCharSequence(TAG_REJECT_BUTTON, rejectButton);
        outState.putCharSequence(TAG_ACCEPT_BUTTON, acceptButton);
    }

    /**
     * Sets a secondary message to display in the dialog.
     *
     * @param message The message to display in the dialog.
     */
    public void setMessage(CharSequence message)
    {
        // Save the message (kept in the saved instance state).
        this.message = message;
    }

    /**
     * Sets the label to be displayed on accept button.
     *
     * @param acceptButton The string that will be displayed on the button that completes
     *                     the accept action. If the provided string is null or empty, a
     *                     default accept label will be applied.
     */
    public void setAcceptButton(CharSequence acceptButton)
    {
        this.acceptButton = acceptButton;
    }

    /**
     * Sets the label to be displayed on reject button.
     *
     * @param rejectButton The string that will be displayed on the button that completes
     *                     the reject action. If the provided string is null or empty, a
     *                     default 'leave unspecified' label will be applied.
     */
    public void setRejectButton(CharSequence rejectButton)
    {
        this.rejectButton = rejectButton;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getActivity());

        // Set the initial time shown by the picker.
        dialogBuilder.setTime(defaultHour, defaultMinute);

        // Set the selected time to the default time.
        selectedHour = defaultHour;
        selectedMinute = defaultMinute;

        // Add the message if there is one.
        if (!TextUtil.isEmpty(message)) {
            dialogBuilder.setMessage(message);
        }

        // Add the button labels.
        CharSequence acceptText = this.acceptButton;
        CharSequence rejectText = this.rejectButton;

        // A null or empty label falls back to the resource default.
        if (TextUtil.isEmpty(acceptText)) {
            acceptText = getString(R.string.wp_generic_done);
        }

        if (TextUtil.isEmpty(rejectText)) {
            rejectText = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }

        // Cancel and Accept buttons
        dialogBuilder.setNegativeButton(rejectText, this);
        dialogBuilder.setPositiveButton(acceptText, this);

        if (!TextUtil.isEmpty(title)) {
            dialogBuilder.setTitle(title);
        }

        //set the on dismiss listener
        dialogBuilder.setOnDismissListener(this);

        dialogBuilder.setOnTimeChangedListener(this);

        // Restrict the range of what the time picker can select from based on a specific time zone.
        Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());

        switch(allowedType) {
            case Past:
                dialogBuilder.setMaxTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                break;
            case Future:
                dialogBuilder.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                break;
        }

        return dialogBuilder.create();
    }

    /**
     * Only an activity host is supported. A host without the interface fails here with a clearer
     * message.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            listener = (TimePickerListener)activity;
        }
        catch (ClassCastException err)
        {
            throw new ClassCastException(activity.toString() + " does not implement " + TAG + ".WPTimePickerListener");
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
    {
        // Save the most recently selected time.
        selectedHour = hourOfDay;
        selectedMinute = minute;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            // accepted is set before the callback so that onDismissed reports true. The return
            // value of onTimeSet is ignored.
            case Dialog.BUTTON_POSITIVE:
                // Hook back into time picker.
                accepted = true;
                listener.onTimeSet(TimePickerFragment.this, selectedHour, selectedMinute);
                break;
            case Dialog.BUTTON_NEGATIVE:
                // Report no time when leaving unspecified.
                listener.onTimeSet(TimePickerFragment.this, -1, -1);
                break;
        }
    }

    /**
     * Sets the title for the alert dialog.
     *
     * @param title title for the alert dialog.
     */
    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is cleared after the first dismissal, so onDismissed is delivered only
        // once.
        if (listener != null) {
            listener.onDismissed(accepted);
            listener = null;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Arguments are absent when the no-arg constructor was used. Clearing them makes the next
        // onCreate read the saved state, which also holds message, title and labels.
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.clear();
        }
    }

    public interface TimePickerListener
    {
        /**
         * Called when a time has been selected by the time picker.
         * @param f The fragment that the time was selected through.
         * @param hour The hour selected or -1 if no hour was selected (hour agnostic).
         * @param min The minute selected or -1 if no min was selected (min agnostic).
         */
        boolean onTimeSet(TimePickerFragment f, int hour, int min);

        /**
         * Called when the time picker dialog is dismissed.
         * @param isAccepted Whether the time was selected or left unspecified.
         */
        void onDismissed(boolean isAccepted);
    }
}
