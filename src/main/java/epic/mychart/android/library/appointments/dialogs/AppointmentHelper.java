/*
 * Static helpers that turn an Appointment, and the wait-list Offer and WaitListEntry models, into
 * display decisions and localized text for the appointment screens. Predicates gate e-check-in,
 * video visits, visit summaries, durations and locations by combining appointment flags with
 * session-wide feature checks from SessionStore, WebRequestHelper and TelemedicineHelper. Text
 * builders format times in the appointment's time zone and add a zone name only when it differs
 * from the device default; getExpectedTimeText builds on getFutureAppointmentTimeText, which
 * builds on getAppointmentTimeParts. The rest create AlertInfo2 objects or small public-field
 * holders for dialogs. The class keeps no state of its own, and every method is static.
 */
package epic.mychart.android.library.appointments.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.ECheckInStep;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.RespondingMyChartUser;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.AlertInfo2;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.telemedicine.TelemedicineHelper;
import epic.mychart.android.library.telemedicine.VideoVendor;
import epic.mychart.android.library.utilities.CompatUtils;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.util.Date;
import java.util.TimeZone;

/**
* Helper methods for appointments.
 */

public final class AppointmentHelper {

    // Strings for the CheckInTitle and for the section header can differ depending on the appointment type
    @NonNull
    public static String getCheckInTitle(@NonNull final Context context, @NonNull final Appointment appointment) {
        // The e-visit flag is tested before the admission check, so an appointment that is both
        // gets the e-visit title; all three titles come from instruction text, not fixed string
        // resources.
        if (appointment.hasEVisitFlag()) {
            return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.EVisitTitle);
        }
        if (appointment.isAdmissionOrLD()) {
            return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.ECheckInForInpatient);
        }
        return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.ECheckIn);
    }

    /**
     * E-visits reuse the status-driven section title from getEVisitSectionTitle; every other
     * appointment gets the single completed-check-in instruction text, whatever its type.
     */
    @NonNull
    public static String getCheckInCompleteTitle(@NonNull final Context context, @NonNull final Appointment appointment) {
        if (appointment.hasEVisitFlag()) {
            return getEVisitSectionTitle(context, appointment);
        }
        return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.ECheckInComplete);
    }

    /**
     * Picks a title from the e-visit's state, tested from most to least advanced: an unread
     * response wins over any response, which wins over having a responsible provider; with none of
     * these the submitted title is returned. getEVisit() must be non-null, since it is
     * dereferenced without a check.
     */
    public static String getEVisitSectionTitle(@NonNull final Context context, @NonNull final Appointment appointment) {
        if (appointment.getEVisit().hasUnreadResponse()) {
            return context.getString(R.string.wp_appointment_new_evisit_message_section_title);
        }
        else if (appointment.getEVisit().hasAnyResponse()) {
            return context.getString(R.string.wp_appointment_evisit_has_read_response);
        }
        else if (appointment.getEVisit().hasResponsibleProvider()) {
            return context.getString(R.string.wp_appointment_evisit_under_review_section_title);
        }
        return context.getString(R.string.wp_appointment_evisit_submitted_section_title);
    }

    /**
     * Determines whether e-check-in is available for the appointment or, if it has component appointments,
     * for any of them.
     *
     * @param appointment appointment
     * @return true if e-check-in is available, otherwise false
     */
    public static boolean isCheckInAvailable(@NonNull final Appointment appointment) {
        // A parent with components is judged only by its children; its own aggregate check-in
        // status is not consulted in that case.
        if (appointment.hasComponentAppointments()) {
            return AppointmentHelper.isAnyChildCheckInAvailable(appointment);
        }
        return AppointmentHelper.isCheckInEnabled(appointment);
    }

    /**
     * Runs its gates in order and returns false at the first failure: the organization feature,
     * the mobile-optimized web app, the ECHECKIN feature for non-organization appointments, then
     * the aggregate status. For example, an organization appointment skips the ECHECKIN check but
     * still needs MO_HAPPYTOGETHER.
     */
    public static boolean isCheckInEnabled(@NonNull final Appointment appointment) {
        // Appointments of an active organization need the MO_HAPPYTOGETHER feature
        if (appointment.isOrganizationActive() && !SessionStore.hasFeature(AuthenticateResponse.UserFeature.MO_HAPPYTOGETHER)) {
            return false;
        }
        // This gate applies to organization and non-organization appointments alike.
        if (!WebRequestHelper.isMobileOptimizedWebEnabled()) {
            return false;
        }

        // Ensure ECHECKIN feature is enabled unless the appointment belongs to an active organization
        if (!appointment.isOrganizationActive() && !SessionStore.isFeatureAvailable("ECHECKIN")) {
            return false;
        }
        // Only NotStarted, InProgress and Completed count as enabled; any other status value falls
        // to default and returns false.
        switch (appointment.getAggregateECheckInStatus()) {
            case NotStarted:
            case InProgress:
            case Completed:
                return true;
            default:
                return false;
        }
    }


    /**
     * A null or empty step list counts as nothing pending. Otherwise the loop stops at the first
     * step whose status equals "7" ignoring case, and true is returned only when no step matches.
     * Each step's getStatus() must be non-null, since equalsIgnoreCase is called on it.
     */
    public static boolean hasPendingCheckInSteps(@NonNull final Appointment appointment) {
        if (appointment.getECheckInSteps() == null || appointment.getECheckInSteps().isEmpty()) {
            return false;
        }
        for (ECheckInStep step : appointment.getECheckInSteps()) {
            // A step with status "7" means nothing is pending
            if (step.getStatus().equalsIgnoreCase("7")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true on the first child that passes isCheckInEnabled, so the organization, feature
     * and status checks are applied to each child separately. An empty component list gives false.
     */
    public static boolean isAnyChildCheckInAvailable(@NonNull final Appointment appointment) {
        for (Appointment currentChildAppointment : appointment.getComponentAppointments()) {
            if (isCheckInEnabled(currentChildAppointment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at children whose check-in is enabled; among those, any aggregate status other
     * than Completed, NotStarted included, makes this true. Disabled children and enabled children
     * that are already Completed are skipped.
     */
    public static boolean isAnyChildCheckInInProgress(@NonNull final Appointment appointment) {
        for (Appointment currentChildAppointment : appointment.getComponentAppointments()) {
            if(isCheckInEnabled(currentChildAppointment)) {
                if (currentChildAppointment.getAggregateECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The appointment's own join check is consulted only after the environment checks in
     * isVideoVisitAvailable pass.
     */
    public static boolean canJoinVideoVisit(@NonNull final Appointment appointment) {
        if (!isVideoVisitAvailable(appointment)) {
            return false;
        }
        return appointment.canJoinVideoVisit();
    }

    /**
     * Non-telemedicine appointments are never video visits, and organization appointments with
     * telehealth off give false outright. Otherwise a positive getFdiId() returns true at once,
     * skipping the device video-support and vendor checks below; with an id of 0 or less both must
     * pass, so a supported device with an unsupported vendor id gives false.
     */
    public static boolean isVideoVisitAvailable(@NonNull final Appointment appointment) {
        if (!appointment.isTelemedicine()) {
            return false;
        }
        // Appointments of an active organization also need telehealth to be enabled
        if(appointment.isOrganizationActive() && !TelemedicineHelper.isTelehealthEnabled()) {
            return false;
        }
        else if(appointment.getFdiId() > 0) {
            return true;
        }

        if (!MyChartManager.isVideoSupported()) {
            return false;
        }

        return VideoVendor.isSupportedVendor(appointment.getVendorId());
    }

    /**
     * Applies the same exclusions as isCheckInCompletable to the parent first, so an excluded
     * parent returns false even if a child would qualify. For a parent with components the result
     * is true as soon as one child passes isCheckInCompletable, and each child is also tested
     * against its own exclusions.
     */
    public static boolean isAnyCheckInPending(@NonNull final Appointment appointment) {
        if (appointment.isAdmissionOrLD() || appointment.isTelemedicine() || appointment.hasEVisitFlag()) {
            return false;
        }
        if (appointment.isUpcomingED()) {
            return false;
        }

        if (appointment.hasComponentAppointments()) {
            for (Appointment currentChildAppointment : appointment.getComponentAppointments()) {
                if (isCheckInCompletable(currentChildAppointment)) {
                    return true;
                }
            }
            return false;
        }

        return isCheckInCompletable(appointment);
    }

    /**
     * True only when the appointment is not isAdmissionOrLD, telemedicine, an e-visit or an
     * upcoming ED visit, its aggregate check-in status is Completed, and its barcode key is
     * neither null nor whitespace. An InProgress check-in therefore returns false here.
     */
    public static boolean isCheckInCompletable(@NonNull final Appointment appointment) {
        if (appointment.isAdmissionOrLD() || appointment.isTelemedicine() || appointment.hasEVisitFlag()) {
            return false;
        }
        if (appointment.isUpcomingED()) {
            return false;
        }

        if (appointment.getAggregateECheckInStatus() != Appointment.ECheckInStatus.Completed) {
            return false;
        }

        return !StringUtils.isNullOrWhiteSpace(appointment.getBarcodeKey());
    }

    // Telemedicine visits use the term "Join time" instead of "Arrival time."
    @Nullable
    public static String getArrivalOrJoinTimeText(@NonNull final Context context, @NonNull final Appointment appointment) {
        // We should only be showing the arrival time if it's different than the main start time.
        if (!hasDifferentStartTime(appointment)) {
            return null;
        }
        // Get the arrival time and the timezone for the appointment.
        Date startTime = appointment.getArrivalDateTime();
        // The effective zone, not getTimeZone(), drives both the formatting and the zone-name
        // comparison here, unlike getAppointmentTimeParts, which compares against the
        // appointment's raw zone.
        TimeZone timeZone = appointment.getEffectiveTimeZone();

        // The clock style follows the device's 12/24-hour setting.
        String timeString = DateFormatUtils.formatTimeInZone(context,
                startTime,
                DateFormat.is24HourFormat(context)
                        ? DateFormatUtils.DateStyle.TIME_24
                        : DateFormatUtils.DateStyle.TIME,
                timeZone);

        // Append the timezone name only if the appointment time zone is not already the current timezone.
        if(!TimeZone.getDefault().equals(timeZone)) {
            // An empty display name leaves the bare time; otherwise the formatted time and the
            // zone name are passed as the two arguments of the shared time-and-zone resource.
            String timeZoneName = AppointmentRequests.getTimeZoneDisplayName(timeZone, startTime);
            if (!TextUtil.isEmpty(timeZoneName)) {
                timeString = context.getString(R.string.wp_futureappointmenttime_timetimezone, timeString, timeZoneName );
            }
        }

        // Format the appropriate string to show just the arrival time.
        return context.getString(appointment.isTelemedicine()
                        ? R.string.wp_futureappointment_jointime
                        : R.string.wp_futureappointment_arrivaltime,
                timeString);
    }

    /**
     * @param context The context to get the text from.
     * @param appointment The appointment to get the date and time for.
     * @return The text of the appointment that will be displayed below the date.
     */
    public static CharSequence getFutureAppointmentTimeText(Context context, Appointment appointment)
    {
        // The pair's second element is empty when no zone name applies, which selects the
        // bare-time branch: a first of "10:30 AM" with a second of "" returns "10:30 AM"
        // unchanged, while a non-empty name goes through the time-and-zone resource.
        Pair<String, String> times = getAppointmentTimeParts(context, appointment);
        String timeString;

        // If there is no time zone, then we will just use the time string.
        if(times.second.length() == 0) {
            timeString = times.first;
        } else {
            // Otherwise, combine the time and the timezone into a single string.
            timeString = context.getString(R.string.wp_futureappointmenttime_timetimezone, times.first, times.second );
        }
        return timeString;
    }

    /**
     * Returns (time text, zone name). Both start as "", and the zone name is set only in the
     * regular branch. The branch order matters: on-demand beats e-visit, which beats TBD, which
     * beats surgery, so an on-demand surgery shows the on-demand text.
     */
    public static Pair<String, String> getAppointmentTimeParts(Context context, Appointment appointment) {
        String timeString = "";
        String timeZoneName = "";

        Date startTime;
        TimeZone timeZone;
        DateFormatUtils.DateStyle dateStyle;

        // On Demand appointments show "On Demand" instead of a date/time.
        if (appointment.isOnDemand())
        {
            timeString = context.getString(R.string.wp_futureappointment_time_ondemand);
        }
        // E-visits show the E-visit title instead of a time.
        else if (appointment.hasEVisitFlag()) {
            timeString = context.getString(R.string.wp_futureappointment_time_evisit,
                    PatientContext2.getInstructionText(context, PatientContext2.InstructionType.EVisitTitle));
        }
        // TBD and Surgery appointments may not have an exact start time -- surgeries can have a time of day instead, so we want to display that instead.
        else if (appointment.isTimeTbd())
        {
            timeString = context.getString(R.string.wp_futureappointment_time_tbd);
        }
        else if (appointment.isSurgery())
        {
            // The time-of-day match is case-sensitive and tests lowercase "am" before "pm"; a
            // value with neither, or an empty one, leaves the time text as "", so callers have
            // nothing to show.
            String effectiveTimeOfDay = appointment.getSurgeryTimeOfDay();
            if (!TextUtil.isEmpty(effectiveTimeOfDay)) {
                if(effectiveTimeOfDay.contains("am")) {
                    timeString = context.getString(R.string.wp_futureappointment_amappointment);
                } else if(effectiveTimeOfDay.contains("pm")) {
                    timeString = context.getString(R.string.wp_futureappointment_pmappointment);
                }
            }
        } else {
            // This is the regular case.
            // Get the time and the timezone for the appointment.
            startTime = appointment.getDateTime();
            // getDateTime() is formatted without a null check here, so a regular appointment needs
            // a start time.
            timeZone = appointment.getTimeZone();

            dateStyle = DateFormat.is24HourFormat(context)
                    ? DateFormatUtils.DateStyle.TIME_24
                    : DateFormatUtils.DateStyle.TIME;

            // if the appointment has a timezone then the effective time zone is used for the time.
            if (timeZone != null) {
                // With an appointment zone present, the time is rendered in the effective zone,
                // but the name is added only when the device default differs from getTimeZone(),
                // the appointment's own zone; the name itself is taken for the effective zone at
                // the start instant.
                TimeZone effectiveTimeZone = appointment.getEffectiveTimeZone();
                timeString = DateFormatUtils.formatTimeInZone(context,
                        startTime,
                        dateStyle,
                        effectiveTimeZone);

                if(!TimeZone.getDefault().equals(timeZone)) {
                    timeZoneName = AppointmentRequests.getTimeZoneDisplayName(effectiveTimeZone, startTime);
                }
            } else {
                // If there is no timezone from the appointment, then just use the local timezone.
                timeString = DateFormatUtils.format(context, startTime, dateStyle);
            }
        }
        return new Pair<>(timeString, timeZoneName);
    }

    /**
     * Null-safe: a null appointment or a null arrival time gives false, as do surgeries, TBD,
     * on-demand, e-visit, isAdmissionOrLD and upcoming ED appointments. Otherwise Date.equals
     * matches only identical millisecond instants, so an arrival at 8:45 against a 9:00 start
     * returns true.
     */
    public static boolean hasDifferentStartTime(Appointment appointment) {

        // Check to see if the appointment has a different start time than the arrival time we will show that start time.
        if (appointment != null && appointment.getArrivalDateTime() != null &&
                !appointment.isSurgery() && !appointment.isTimeTbd() && !appointment.isOnDemand() && !appointment.hasEVisitFlag() && !appointment.isAdmissionOrLD() &&
                appointment.getVisitCategory() != Appointment.VisitCategory.UpcomingED) {
            Date startTime = appointment.getDateTime();
            return !appointment.getArrivalDateTime().equals(startTime);
        }
        return false;
    }

    /**
     * Null-safe. Unlike hasDifferentStartTime, it also hides the time for appointments that have
     * component appointments, and it tests the ED visit category directly rather than through
     * isUpcomingED.
     */
    public static boolean isScheduledTimeVisible(@Nullable Appointment appointment) {
        return appointment != null &&
                !appointment.isOnDemand() &&
                !appointment.hasComponentAppointments() &&
                appointment.getVisitCategory() != Appointment.VisitCategory.UpcomingED &&
                !appointment.hasEVisitFlag();
    }

    /**
     * Null-safe; besides excluding on-demand and e-visit appointments, it needs an actual
     * getDateTime() value.
     */
    public static boolean hasStartDate(@Nullable Appointment appointment) {
        return appointment != null &&
                !appointment.isOnDemand() &&
                !appointment.hasEVisitFlag() &&
                appointment.getDateTime() != null;
    }

    /**
     * Has the same on-demand and e-visit exclusions as hasStartDate, without needing a date.
     */
    public static boolean isRegularAppointment(@Nullable Appointment appointment) {
        return appointment != null &&
                !appointment.isOnDemand() &&
                !appointment.hasEVisitFlag();
    }

    /**
     * A location counts only for non-telemedicine, non-e-visit appointments whose location name
     * has visible characters; a whitespace-only name counts as none.
     */
    public static boolean hasLocation(Appointment appointment) {
        return appointment != null &&
                !appointment.isTelemedicine() &&
                !appointment.hasEVisitFlag() &&
                !StringUtils.isNullOrWhiteSpace(appointment.getLocationName());
    }

    /**
     * Null gives false; virtual, telemedicine and e-visit appointments are all treated as
     * non-physical.
     */
    public static boolean isPhysicalVisit(Appointment appointment) {
        return appointment != null &&
                !appointment.isVirtualVisit() &&
                !appointment.isTelemedicine() &&
                !appointment.hasEVisitFlag();
    }

    /**
     * The appointment is dereferenced directly, so it must be non-null. Takes the text from
     * getFutureAppointmentTimeText and then chooses a wrapper by appointment kind, tested in
     * order.
     */
    @NonNull
    public static String getExpectedTimeText(final Context context, final Appointment appointment) {
        CharSequence text = getFutureAppointmentTimeText(context, appointment);

        // We can show the appointment even if the text is empty if it's an admission/LD.
        if (TextUtil.isEmpty(text) && !appointment.isAdmissionOrLD()) {
            return "";
        }
        // Surgery, TBD, on-demand and e-visit text is returned without a wrapper. This runs before
        // the admission branch, so an admission that is also a surgery takes this path.
        if (appointment.isSurgery() || appointment.isTimeTbd() || appointment.isOnDemand() || appointment.hasEVisitFlag()) {
            return text.toString();
        }
        else if (appointment.isAdmissionOrLD()) {
            // Admissions often have fuzzy times.  Check to see if we have one of the time strings.
            // The time of day is given as AM or PM, so we need different strings if the locale is in 12/24 hour format.
            String timeOfDay;
            // With a time of day, the result is built only from that value and the zone, and the
            // formatted text above is ignored. Upper-casing lets "am" and "AM" both match before
            // the 12- or 24-hour variant is picked; a value with neither AM nor PM yields "".
            if (appointment.hasTimeOfDay()) {
                timeOfDay = appointment.getSurgeryTimeOfDay().toUpperCase();
                if (DateFormat.is24HourFormat(context)) {
                    if (timeOfDay.contains("AM")) {
                        timeOfDay = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_24Hour_AM);
                    }
                    else if (timeOfDay.contains("PM")) {
                        timeOfDay = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_24Hour_PM);
                    }
                    else
                    {
                        timeOfDay = "";
                    }
                }
                else if (timeOfDay.contains("AM")) {
                    timeOfDay = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_12Hour_AM);
                }
                else if (timeOfDay.contains("PM")) {
                    timeOfDay = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_12Hour_PM);
                }
                else
                {
                    timeOfDay = "";
                }

                // The effective zone is used for both the comparison and the name, and the name is
                // taken at getDateTime().
                TimeZone timeZone = appointment.getEffectiveTimeZone();

                // Append the timezone name only if the appointment time zone is not already the current timezone.
                if (!TimeZone.getDefault().equals(timeZone)) {
                    String timeZoneName = AppointmentRequests.getTimeZoneDisplayName(timeZone, appointment.getDateTime());
                    if (!TextUtil.isEmpty(timeZoneName)) {
                        timeOfDay = context.getString(R.string.wp_futureappointmenttime_timetimezone, timeOfDay, timeZoneName );
                    }
                }
                return timeOfDay;
            }
            // Admissions without a time of day wrap the formatted text, which may be empty, since
            // the emptiness check above exempts admissions.
            return context.getString(R.string.wp_futureappointment_expected_time, text);
        }
        else if (appointment.isUpcomingED()) {
            // Upcoming ED visits get a fixed message that does not use the formatted text.
            return context.getString(R.string.wp_ed_visit_expected_time);
        }
        else {
            // Every remaining appointment wraps the time text in the start-time resource.
            return context.getString(R.string.wp_futureappointmenttime_start_time, text);
        }
    }

    @Nullable
    public static TextProvider getDurationText(final Appointment appointment) {
        // Returns a deferred TextProvider instead of a string, so the text is resolved later
        // against whatever Context the caller supplies; hours and minutes are captured as finals
        // for that.
        if (!hasDurationToShow(appointment)) {
            return null;
        }
        final int totalDuration = appointment.getDuration();
        // Splits the minutes into whole hours and a remainder: 135 gives 2 and 15, 120 gives 2 and
        // 0, and 45 gives 0 and 45.
        final int hours = totalDuration / 60;
        final int minutes = totalDuration % 60;

        // When both parts are non-zero the combined plural is used, its plural form chosen by the
        // hour count; 135 resolves with quantity 2 and the arguments "2" and "15".
        if (hours > 0 && minutes > 0) {
            return new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                public String resolve(@NonNull Context context) {
                    return context.getResources()
                            .getQuantityString(R.plurals.wp_appointment_duration_minutes_hours, hours, Integer.toString(hours),
                                    Integer.toString(minutes));
                }
            });
        }
        // Whole hours, such as 120, drop the minutes part entirely.
        if (hours > 0) {
            return new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                public String resolve(@NonNull Context context) {
                    return context.getResources().getQuantityString(R.plurals.wp_appointment_duration_hours, hours,
                            Integer.toString(hours));
                }
            });
        }
        // Only durations under an hour reach here, and hasDurationToShow rejects 0 and negatives,
        // so minutes is 1 to 59. This uses a plain string resource, not a plural.
        return new TextProvider.ResourceTextProvider(R.string.wp_appointment_duration_minutes,
                Integer.toString(minutes));
    }

    /**
     * Rejects isAdmissionOrLD, upcoming ED, on-demand, e-visit and surgery appointments, those
     * whose getCanDisplayDuration() is false, and any duration of 0 or less.
     */
    public static boolean hasDurationToShow(@NonNull final Appointment appointment) {
        if (appointment.isAdmissionOrLD() || appointment.isUpcomingED() || !appointment.getCanDisplayDuration() || appointment.isOnDemand() ||
                appointment.hasEVisitFlag() || appointment.isSurgery() || appointment.getDuration() <= 0) {
            return false;
        }
        return true;
    }

    @Nullable
    public static String getInpatientUnitName(@NonNull final Appointment appointment) {
        // The unit name applies only to admissions that are neither virtual nor telemedicine;
        // every other appointment gives null.
        if (!appointment.isAdmissionOrLD()) {
            return null;
        }
        if (appointment.isVirtualVisit() || appointment.isTelemedicine()) {
            return null;
        }
        // getLocation() is dereferenced directly, so it must be non-null for such admissions.
        return appointment.getLocation().getName();
    }

    @Nullable
    public static String getDepartmentOrProviderName(@NonNull final Appointment appointment) {
        // Virtual and telemedicine visits give null. The department's display address is tried
        // first; a missing department or a blank address moves on to the primary provider's name,
        // and a blank provider name gives null, so the result is never blank.
        if (appointment.isVirtualVisit() || appointment.isTelemedicine()) {
            return null;
        }
        String name = null;
        Department department = appointment.getPrimaryDepartment();
        if (department != null) {
            name = department.getDisplayAddress();
        }
        if (!StringUtils.isNullOrWhiteSpace(name)) {
            return name;
        }
        Provider primaryProvider = appointment.getPrimaryProvider();
        if (primaryProvider != null) {
            name = primaryProvider.getName();
        }
        if (!StringUtils.isNullOrWhiteSpace(name)) {
            return name;
        }
        return null;
    }

    @Nullable
    public static String getDepartmentName(@NonNull final Appointment appointment) {
        if (appointment.isVirtualVisit() || appointment.isTelemedicine()) {
            return null;
        }
        Department department = appointment.getPrimaryDepartment();
        if (department == null) {
            return null;
        }
        // Returns the department's arrival location; the result is null for virtual or
        // telemedicine visits or when there is no primary department.
        return department.getArrivalLocation();
    }

    @Nullable
    public static String getDepartmentAddress(@NonNull final Appointment appointment) {
        if (appointment.isVirtualVisit() || appointment.isTelemedicine()) {
            return null;
        }
        Department department = appointment.getPrimaryDepartment();
        if (department == null) {
            return null;
        }
        // Returns the department's arrival instructions, with the same virtual, telemedicine and
        // missing-department checks as getDepartmentName.
        return department.getArrivalInstructions();
    }

    public static boolean canShowVisitSummary(final Appointment appointment) {
        // Every check must pass: isNotViewed() must be true, clinical information must be
        // available, the appointment must not be canceled, a no-show or left without being seen,
        // and the VISITSUMMARY feature must be available. A null appointment is dereferenced.
        if (!appointment.isNotViewed()) return false;
        if (!appointment.isClinicalInformationAvailable()) return false;
        if (appointment.isCanceled() || appointment.isNoShow() || appointment.isLeftWithoutSeen()) return false;
        return SessionStore.isFeatureAvailable("VISITSUMMARY");
    }

    public static boolean isVisitSummaryAvailable(Appointment appointment) {
        // Unlike canShowVisitSummary, this ignores viewed and canceled state. It needs clinical
        // information, a clinical note and the web app, then accepts either the VISITSUMMARY
        // feature or an active organization, so an organization appointment passes even without
        // the feature.
        if (!appointment.isClinicalInformationAvailable() || !appointment.isClinicalNoteAvailable() || !SessionStore.isWebAppEnabled()) {
            return false;
        }

        return SessionStore.isFeatureAvailable("VISITSUMMARY") || appointment.isOrganizationActive();
    }

    /**
     * Returns a styled prompt followed by the expiry text. The time always uses the TIME style,
     * never TIME_24, and a resId of 0 marks an expiry that is neither today nor tomorrow.
     */
    public static CharSequence getFastPassOfferText(@NonNull Context context, @NonNull Date date, boolean isLinked) {
        String time = DateFormatUtils.format(context, date, DateFormatUtils.DateStyle.TIME);
        @StringRes int resId;

        if (DateFormatUtils.isToday(date)) {
            resId = R.string.wp_appointment_offer_expire_today;
        } else if (DateFormatUtils.isTomorrow(date)) {
            resId = R.string.wp_appointment_offer_expire_tomorrow;
        } else {
            resId = 0;
        }

        String promptText = isLinked
                ? context.getString(R.string.wp_appointment_linked_fast_pass_offer_prompt)
                : context.getString(R.string.wp_appointment_standalone_fast_pass_offer_prompt);
        SpannableStringBuilder builder = new SpannableStringBuilder(promptText);

        // Both spans use the normal style and the red color. The wrapped copies are needed because
        // one CharacterStyle instance can be attached to only one region of a Spanned, and
        // CharacterStyle.wrap lets the same styling appear in a second region.
        StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(CompatUtils.getContextColor(context, R.color.wp_Red));
        CharacterStyle[] promptAttributes = new CharacterStyle[] { styleSpan, colorSpan };
        CharacterStyle[] boldedAttributes = new CharacterStyle[] { CharacterStyle.wrap(styleSpan), CharacterStyle.wrap(colorSpan) };

        // If it expires "today" or "tomorrow", style the time and then the text marked with ^.
        if (resId != 0) {
            // Today or tomorrow: the time argument gets the wrapped spans, the ^-marked text of
            // the result gets the original spans, and the whole is appended after the prompt.
            CharSequence formattedTime = ViewUtil.formatStyledText(context, new String[]{ time }, resId, new CharacterStyle[][]  { boldedAttributes });
            builder.append(ViewUtil.applySpans(new char[]{ '^' }, formattedTime, new CharacterStyle[][] { promptAttributes }));
        } else {
            // Other dates pass the full date and the time as two arguments with one span set each,
            // in matching order: the date gets the original spans and the time the wrapped ones.
            String fullDate = DateFormatUtils.format(context, date, DateFormatUtils.DateStyle.FULL);
            resId = R.string.wp_appointment_offer_expire;
            builder.append(ViewUtil.formatStyledText(context, new String[]{ fullDate, time }, resId, new CharacterStyle[][] { promptAttributes, boldedAttributes }));
        }

        return builder;
    }

    /**
     * @param date The date that needs to return the offer expiration text.
     * @return The text that should be shown for an offer expiration, without the ^ characters.
     */
    public static String getOfferExpireText(@NonNull Context context, @NonNull Date date) {
        // Plain-text counterpart of getFastPassOfferText: the same resources and arguments, but no
        // spans and no prompt prefix.
        String time = DateFormatUtils.format(context, date, DateFormatUtils.DateStyle.TIME);
        String offerExpireText = null;

        if (DateFormatUtils.isToday(date)) {
            // Get the localized string to be displayed if the offer expires today.
            // The ^ characters mark text to style and are removed below.
            offerExpireText = context.getString(R.string.wp_appointment_offer_expire_today, time);

        } else if (DateFormatUtils.isTomorrow(date)) {
            // Get the localized string to be displayed if the offer expires tomorrow.
            // The ^ characters mark text to style and are removed below.
            offerExpireText = context.getString(R.string.wp_appointment_offer_expire_tomorrow, time);
        }

        // If we have one of the expire strings then just remove all of the ^ characters.
        if (offerExpireText != null) {
            // Removes every ^, not just the first pair.
            return offerExpireText.replace("^","");
        }
        else {
            // Otherwise just build the expiration date string from the localized string for the full format.
            // * A Full format date string for the expiration date (Similar to Tuesday, June 23).
            // * A time format date string for the expiration date time (8:00 am).

            String fullDate = DateFormatUtils.format(context, date, DateFormatUtils.DateStyle.FULL);
            return context.getString(R.string.wp_appointment_offer_expire, fullDate, time);
        }
    }

    /**
     * @return true for declined, deleted, expired and unavailable offers, and for accepted offers
     * whose wait list entry already has an appointment.
     */
    public static boolean isOfferClosed(Offer offer) {
        // Active offers are open and the four listed end states are closed; any status without a
        // case here falls through to false.
        switch (offer.getStatus()) {
            case Active:
                return false;

            case Declined:
            case Deleted:
            case Expired:
            case Unavailable:
                return true;

            // Accepted offers count only once their appointment exists.
            case Accepted:{
                // An accepted offer with no wait list entry, or with an entry that has no
                // appointment yet, still counts as open.
                WaitListEntry entry = offer.getWaitListEntry();
                return entry != null && entry.getAppointment() != null;
            }
        }
        return false;
    }

    @Nullable
    public static String getWaitListOfferCellText(@NonNull Context context, @Nullable WaitListEntry entry) {
        // Returns null only when the entry, its offer or the offer's status is missing; every
        // other case yields text, using the unavailable message whenever no status-specific text
        // was built.
        String text = null;
        if (entry == null) {
            return null;
        }

        Offer offer = entry.getOffer();
        if (offer == null) {
            return null;
        }

        Offer.Status status = offer.getStatus();
        if (status == null) {
            return null;
        }

        RespondingMyChartUser user = offer.getRespondingUser();
        // A missing user or a blank name switches to the _no_user variants below.
        String userNameString = user == null ? null : user.getName();

        switch (status) {
            case Accepted:
                // An accepted offer without an appointment leaves text null and so shows the
                // unavailable message.
                AutoWaitListAppointment appointment = entry.getAppointment();
                if (appointment == null) {
                    break;
                }

                // The date and the time are both rendered in the appointment's own time zone, not
                // the device's, with the 12-hour TIME style.
                String dateString = DateFormatUtils.formatDateInZone(context, appointment.getDateTime(), DateFormatUtils.DateStyle.FULL, appointment.getTimeZone());
                String timeString = DateFormatUtils.formatTimeInZone(context, appointment.getDateTime(), DateFormatUtils.DateStyle.TIME, appointment.getTimeZone());
                if (!StringUtils.isNullOrWhiteSpace(userNameString)) {
                    text = context.getString(R.string.wp_appointment_offer_cell_accepted, userNameString, dateString, timeString);
                } else {
                    text = context.getString(R.string.wp_appointment_offer_cell_accepted_no_user, dateString, timeString);
                }
                break;
            case Expired:
                text = context.getString(R.string.wp_appointment_offer_cell_expired);
                break;
            case Declined:
                if (!StringUtils.isNullOrWhiteSpace(userNameString)) {
                    text = context.getString(R.string.wp_appointment_offer_cell_declined, userNameString);
                } else {
                    text = context.getString(R.string.wp_appointment_offer_cell_declined_no_user);
                }
                break;
        }
        // Statuses without a case above, such as Active, also end with the unavailable message,
        // and a blank built string is treated the same as none.
        return StringUtils.isNullOrWhiteSpace(text) ? context.getString(R.string.wp_appointment_offer_cell_unavailable) : text;
    }

    @Nullable
    public static AlertInfo2 getVideoHardwareErrorDialog(@NonNull final Context context, @NonNull final DeviceUtils.OptionsType type) {
        // The title is the same for every missing-hardware case; only the message varies.
        String title = context.getString(R.string.wp_appointment_video_cannot_start_generic);
        String message = null;
        switch(type) {
            case NO_CAMERA_OR_MICROPHONE:
                message = context.getString(R.string.wp_appointment_device_no_mike_camera);
                break;
            case NO_MICROPHONE:
                message = context.getString(R.string.wp_appointment_device_no_mike);
                break;
            case NO_CAMERA:
                message = context.getString(R.string.wp_appointment_device_no_camera);
                break;
            case ALL_HARDWARE_PRESENT:
                // Returns null when nothing is missing; a type not named in the switch gets the
                // generic title with a null message.
                return null;
        }

        return new AlertInfo2(title, message);
    }

    /**
     * Each dialog factory builds a new AlertInfo2 on every call from the context's resources, so
     * the text follows that context's configuration.
     */
    @NonNull
    public static AlertInfo2 getVideoConferenceFullDialog(@NonNull Context context) {
        String title = context.getString(R.string.wp_appointment_video_conference_full_title);
        String message = context.getString(R.string.wp_appointment_video_conference_full_message);
        return new AlertInfo2(title, message);
    }

    @NonNull
    public static AlertInfo2 getVideoAlreadyConnectedDialog(@NonNull Context context) {
        // Several failure dialogs share the generic failure title and differ only in their
        // message.
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_user_already_connected_message);
        return new AlertInfo2(title, message);
    }

    @NonNull
    public static AlertInfo2 getVideoTestSucceededDialog(@NonNull Context context) {
        String title = context.getString(R.string.wp_appointment_video_test_succeeded_title);
        String message = context.getString(R.string.wp_appointment_video_test_succeeded_message);
        return new AlertInfo2(title, message);
    }

    @NonNull
    public static AlertInfo2 getVideoNotAllowedDialog(@NonNull Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        // The message comes from instruction text instead of a string resource, as it does in the
        // cannot-join dialog below.
        String message = PatientContext2.getInstructionText(context, PatientContext2.InstructionType.NotAllowedToJoinVideoVisitMessage);
        return new AlertInfo2(title, message);
    }

    @NonNull
    public static AlertInfo2 getVideoCannotJoinDialog(@NonNull Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = PatientContext2.getInstructionText(context, PatientContext2.InstructionType.CannotJoinVideoVisitMessage);
        return new AlertInfo2(title, message);
    }

    @NonNull
    public static AlertInfo2 getVideoInitFailedDialog(@NonNull Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_initialization_failed_generic_message);
        return new AlertInfo2(title, message);
    }

    /**
     * Plain holder with public fields and no behavior; getWaitListRemovalAlert fills all four.
     * getOffAction and stayOnAction hold the button labels for leaving or staying on the wait
     * list.
     */
    public static class WaitListRemovalAlert {
        @Nullable
        public String title;
        @Nullable
        public String message;
        @Nullable
        public String getOffAction;
        @Nullable
        public String stayOnAction;
    }

    @NonNull
    public static WaitListRemovalAlert getWaitListRemovalAlert(@NonNull Context context) {
        // A new holder is built on each call, so callers may change its fields freely.
        WaitListRemovalAlert alert = new WaitListRemovalAlert();
        alert.title = context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_title);
        alert.message = context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_message);
        alert.getOffAction = context.getString(R.string.wp_appointment_wait_list_confirm_removal_get_off_action_title);
        alert.stayOnAction = context.getString(R.string.wp_appointment_wait_list_confirm_removal_stay_on_action_title);
        return alert;
    }

    @NonNull
    public static AlertInfo2 getWaitListAddErrorDialog(@NonNull Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointments_error_adding_wait_list_alert_message);
        return new AlertInfo2(title, message);
    }

    @NonNull
    public static AlertInfo2 getWaitListRemoveErrorDialog(@NonNull Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointments_error_removing_wait_list_alert_message);
        return new AlertInfo2(title, message);
    }

    /**
     * Holder for the change-type prompt, filled by getChangeTypeAlert: a title plus three action
     * labels, with no message field.
     */
    public static class ChangeTypeAlert {
        @Nullable
        public String title;
        @Nullable
        public String rescheduleAction;
        @Nullable
        public String cancelAction;
        @Nullable
        public String goBackAction;
    }

    @NonNull
    public static ChangeTypeAlert getChangeTypeAlert(@NonNull Context context) {
        ChangeTypeAlert alert = new ChangeTypeAlert();
        alert.title = context.getString(R.string.wp_appointments_change_appointment_type_alert_title);
        alert.rescheduleAction = context.getString(R.string.wp_appointment_change_appointment_reschedule_alert_action_title);
        alert.cancelAction = context.getString(R.string.wp_appointment_change_appointment_cancel_alert_action_title);
        // The go-back label uses a generic string resource, not an appointment-specific one.
        alert.goBackAction = context.getString(R.string.wp_generic_go_back);
        return alert;
    }

    /**
     * The alert shown when an action handed to another organization or application fails.
     */
    @NonNull
    public static AlertInfo2 createExternalActionErrorAlert(@NonNull Context context) {
        // Pairs the generic failure title with the generic server-error message.
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_generic_servererror);
        return new AlertInfo2(title, message);
    }

    @NonNull
    public static AlertInfo2 getConfirmingErrorDialog(@NonNull Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_error_confirming_message);
        return new AlertInfo2(title, message);
    }

    /**
     * Holder for the copay prompt, filled by getCopayAlert, with a title, a message, and pay-now
     * and cancel labels.
     */
    public static class CopayAlert {
        @Nullable
        public String title;
        @Nullable
        public String message;
        @Nullable
        public String payNowAction;
        @Nullable
        public String cancelAction;
    }

    @NonNull
    public static CopayAlert getCopayAlert(@NonNull Context context) {
        // Each call returns a new instance with every field set.
        CopayAlert alert = new CopayAlert();
        alert.title = context.getString(R.string.wp_appointment_copay_ask_patient_alert_title);
        alert.message = context.getString(R.string.wp_appointment_copay_ask_patient_alert_message);
        alert.payNowAction = context.getString(R.string.wp_appointment_copay_ask_patient_alert_pay_now_action_title);
        alert.cancelAction = context.getString(R.string.wp_appointment_copay_ask_patient_alert_cancel_action_title);
        return alert;
    }
}
