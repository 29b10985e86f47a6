/*
 * Fills the header of an appointment's detail screen from SectionData: the title, the formatted
 * date, whether it is actionable, and the organization's name and info. Each value sits in an
 * observable that views can watch. updateAppointment replaces all five values on every call, so
 * calling it again with another appointment clears any value the new one lacks. The date text is
 * built lazily inside a StringTextProvider, so formatting, the 24-hour preference and the device
 * time zone are read when it resolves, not when it is updated.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Date;
import java.util.TimeZone;

public class HeaderViewModel implements AppointmentViewModel2 {

    @NonNull
    public final PEChangeObservable<TextProvider> titleText = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<TextProvider> dateText = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<TextProvider> organizationText = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<Boolean> isActionable = new PEChangeObservable<>(false);
    @NonNull
    public final PEChangeObservable<OrganizationInfo> organizationInfo = new PEChangeObservable<>(null);


    @Override
    public void updateAppointment(@NonNull final SectionData sectionData) {
        final Appointment appointment = sectionData.appointment;
        this.titleText.setValue(appointment.getAppointmentTypeText());

        this.dateText.setValue(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Nullable
            @Override
            public String resolve(@NonNull Context context) {
                // On-demand and e-visit appointments, and those without a date, get no date line
                // because resolve returns null for them.
                if (appointment.isOnDemand() || appointment.hasEVisitFlag()) {
                    return null;
                }

                Date date = appointment.getDateTime();
                if (date == null) {
                    return null;
                }
                TimeZone localTimeZone = appointment.getTimeZone();

                // If the appointment is an upcoming Emergency appointment, we want to display the
                // following message instead.
                if (appointment.isUpcomingED()) {
                    // Upcoming emergency visits show only an expected day with weekday and full
                    // month. They get no time of day and no zone suffix, because this return comes
                    // before the later steps.
                    return context.getString(R.string.wp_ed_visit_expected_date,
                            DateFormatUtils.formatDate(context, date,
                                    DateFormatUtils.DateStyle.DAY_IN_WEEK_AND_FULL_MONTH, localTimeZone));
                }

                // If the appointment is an upcoming hospital stay, we want to display its date
                // without the time of day.
                boolean shouldDisplayTimeOfDay = !appointment.isTimeTbd() && !appointment.isAdmissionOrLD();

                // The style is FULL_DATE_AND_TIME only when shouldDisplayTimeOfDay is true and
                // hasTimeOfDay returns false. Every other case, including TBD times and
                // admissions, uses FULL.
                DateFormatUtils.DateStyle dateStyle;

                if (shouldDisplayTimeOfDay && !appointment.hasTimeOfDay()) {
                    dateStyle = DateFormatUtils.DateStyle.FULL_DATE_AND_TIME;
                } else {
                    dateStyle = DateFormatUtils.DateStyle.FULL;
                }

                // The date is formatted in the zone from getTimeZone, while the suffix below
                // compares the zone from getEffectiveTimeZone; the two come from separate getters.
                String dateAsString = DateFormatUtils.formatDate(context, date, dateStyle, localTimeZone);

                // The surgery time-of-day text is lowercased and checked for am before pm, so a
                // value containing both counts as morning, and one containing neither leaves the
                // date unchanged. The device's 24-hour setting chooses which wrapping string is
                // used.
                String timeOfDay = appointment.getSurgeryTimeOfDay().toLowerCase();
                if (DateFormat.is24HourFormat(context)) {
                    // 24-hour format
                    if (timeOfDay.contains("am")) {
                        dateAsString =
                                context.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_AM,
                                        dateAsString);
                    } else if (timeOfDay.contains("pm")) {
                        dateAsString =
                                context.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_PM,
                                        dateAsString);
                    }
                } else {
                    // 12-hour format
                    if (timeOfDay.contains("am")) {
                        dateAsString =
                                context.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_AM,
                                        dateAsString);
                    } else if (timeOfDay.contains("pm")) {
                        dateAsString =
                                context.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_PM,
                                        dateAsString);
                    }
                }

                if (shouldDisplayTimeOfDay) {
                    // If the user's local timezone is different than the timezone of their appointment,
                    // we want to add the timezone title on the screen.
                    TimeZone effectiveTimeZone = appointment.getEffectiveTimeZone();
                    // If the effective zone differs from the device default and has a non-empty
                    // display name, the result is the date followed by that name. If the zone is
                    // the same or the name is empty, the plain date is returned.
                    if (!TimeZone.getDefault().equals(effectiveTimeZone)) {
                        String timeZoneDisplayName = AppointmentRequests.getTimeZoneDisplayName(
                                effectiveTimeZone, date);
                        if (!TextUtil.isEmpty(timeZoneDisplayName)) {
                            return context.getString(R.string.wp_futureappointmenttime_timetimezone, dateAsString,
                                    timeZoneDisplayName);
                        }
                    }
                }

                return dateAsString;
            }
        }));

        // The header is actionable exactly when the appointment's organization is active.
        this.isActionable.setValue(appointment.isOrganizationActive());

        OrganizationInfo info = appointment.getPrimaryOrganizationInfo();
        // Organization text and info are set or cleared together, so observers never see a name
        // without its info.
        if(info != null) {
            organizationText.setValue(new TextProvider.PlainTextProvider(info.getName()));
            this.organizationInfo.setValue(info);
        } else {
            organizationText.setValue(null);
            this.organizationInfo.setValue(null);
        }
    }

    @Override
    public void setListener(@Nullable Object listener) {

    }

    /**
     * @param sectionData to display.
     * @return whether or not this view model's {@link epic.mychart.android.library.appointments.Views.FutureDetailsHeaderView}
     * should be displayed or not.
     */
    public static boolean canDisplay(@NonNull SectionData sectionData) {
        // Returns true regardless of sectionData, so SectionType.HEADER always passes its display
        // check.
        return true;
    }
}
