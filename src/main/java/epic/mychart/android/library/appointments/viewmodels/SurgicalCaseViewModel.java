/*
 * Builds the display model for one surgical case. It holds a header whose title is resolved
 * against a Context on demand, one SurgicalProcedureViewModel per procedure, and an instructions
 * model only when the case has instructions. The title combines the case date with either a fuzzy
 * AM/PM label taken from the time-of-day text or an exact time formatted in the given time zone.
 * The procedure count chooses the plural form. All three parts are set in the constructor and
 * exposed through getters and setters.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.display.SelectionModel;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SurgicalCaseViewModel {
    @Nullable
    private SelectionModel header;
    @Nullable
    private List<SurgicalProcedureViewModel> procedures;
    @Nullable
    private SurgicalInstructionsViewModel caseDetails;

    /**
     * Creates a new instance of this view model, using {@code timeZone} as the time zone for when to show the surgical case's time.
     *
     * @param surgicalCase The surgical case to view model
     * @param timeZone     The time zone to show the {@code surgicalCase}'s time in.
     */
    public SurgicalCaseViewModel(@NonNull final SurgicalCase surgicalCase, final TimeZone timeZone) {
        // Create the header
        setHeader(new SelectionModel(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            public String resolve(@NonNull Context context) {
                // Stays empty when no time can be shown, which selects the date-only title below.
                String caseTimeOfDay = "";

                String description = surgicalCase.getTimeOfDayText();
                Date caseTime = surgicalCase.getCaseTime();
                // Without a case time the title resolves to an empty string, whatever the other
                // fields hold.
                if (caseTime != null) {
                    // Build a title from the case date and, when known, its time
                    String caseDate = DateFormatUtils.formatDate(context, caseTime, DateFormatUtils.DateStyle.FULL_WITHOUT_TIME_OR_YEAR);
                    if (!description.isEmpty()) {
                        // Uppercasing makes the match case-insensitive: "morning am" becomes
                        // "MORNING AM" and yields "AM". AM is tested before PM, and text
                        // containing neither leaves caseTimeOfDay empty.
                        description = description.toUpperCase();
                        if (description.contains("AM")) {
                            caseTimeOfDay = "AM";
                        } else if (description.contains("PM")) {
                            caseTimeOfDay = "PM";
                        }
                    } else if (!TextUtil.isEmpty(surgicalCase.getCaseTimeText())) {
                        // An exact time is used only when there is no time-of-day text. Its format
                        // follows the device's 24-hour setting, and it is rendered in timeZone
                        // rather than the device zone.
                        boolean is24HoursModel = DateFormat.is24HourFormat(context);
                        DateFormatUtils.DateStyle dateStyle = is24HoursModel ? DateFormatUtils.DateStyle.TIME_24 : DateFormatUtils.DateStyle.TIME;
                        caseTimeOfDay = DateFormatUtils.formatDateInTimeZone(context, caseTime, dateStyle, timeZone);
                    }

                    // The procedure count picks the plural form; a null procedure list counts as
                    // zero.
                    int quantity = surgicalCase.getProcedures() == null ? 0 : surgicalCase.getProcedures().size();
                    String result;
                    if (caseTimeOfDay.isEmpty()) {
                        result = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, quantity, caseDate);
                    } else if (!description.isEmpty()) {
                        if (DateFormat.is24HourFormat(context)) {
                            if (caseTimeOfDay.equals("AM")) {
                                result = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_AM, quantity, caseDate);
                            } else if (caseTimeOfDay.equals("PM")) {
                                result = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_PM, quantity, caseDate);
                            } else {
                                result = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, quantity, caseDate);
                            }
                        } else if (caseTimeOfDay.equals("AM")) {
                            result = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_AM, quantity, caseDate);
                        } else if (caseTimeOfDay.equals("PM")) {
                            result = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_PM, quantity, caseDate);
                        } else {
                            result = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, quantity, caseDate);
                        }
                    } else {
                        // Exact title: the date and the formatted time both go into the full-time
                        // plural.
                        result = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_full, quantity, caseDate, caseTimeOfDay);
                    }

                    // Append the time zone name when it differs from the device's
                    if (!caseTimeOfDay.isEmpty() && !TimeZone.getDefault().equals(timeZone)) {
                        // Only titles that show a time get the zone name, and only when timeZone
                        // differs from the device default; a date-only title never does. An empty
                        // display name leaves the title unchanged.
                        String timeZoneName = AppointmentRequests.getTimeZoneDisplayName(timeZone, caseTime);
                        if (!TextUtil.isEmpty(timeZoneName)) {
                            result = context.getString(R.string.wp_futureappointmenttime_timetimezone, result, timeZoneName);
                        }
                    }

                    return result;
                }

                return "";
            }
        })));

        // Create the procedures
        List<SurgicalProcedureViewModel> procedures = new ArrayList<>();
        // One procedure view model is built per procedure, in the case's order.
        for (SurgicalProcedure surgicalProcedure : surgicalCase.getProcedures()) {
            procedures.add(new SurgicalProcedureViewModel(surgicalProcedure));
        }
        setProcedures(procedures);

        // Create the instructions
        if (SurgicalInstructionsViewModel.hasSurgicalInstructions(surgicalCase)) {
            // Otherwise caseDetails stays null.
            setCaseDetails(new SurgicalInstructionsViewModel(surgicalCase));
        }
    }

    @Nullable
    public SelectionModel getHeader() {
        return header;
    }

    public void setHeader(@Nullable SelectionModel header) {
        this.header = header;
    }

    @Nullable
    public List<SurgicalProcedureViewModel> getProcedures() {
        return procedures;
    }

    public void setProcedures(@Nullable List<SurgicalProcedureViewModel> procedures) {
        this.procedures = procedures;
    }

    @Nullable
    public SurgicalInstructionsViewModel getCaseDetails() {
        return caseDetails;
    }

    public void setCaseDetails(@Nullable SurgicalInstructionsViewModel caseDetails) {
        this.caseDetails = caseDetails;
    }
}
