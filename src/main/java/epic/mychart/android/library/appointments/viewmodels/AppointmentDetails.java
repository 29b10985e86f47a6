/*
 * Turns one Appointment into display data for a list row: formatted texts, a provider image,
 * primary and secondary action icons, and boolean visibility flags. The constructor always runs
 * bindHeader, then runs bindLocation when isAdmissionOrLD is true and bindDepartment otherwise.
 * bindHeader and the chosen bind method write disjoint sets of fields. Most texts are stored as
 * TextProvider objects and become strings only when a getter is given a Context, whereas the flags
 * and icons are fixed at construction. The tap handlers forward the appointment to an optional
 * DetailsListener and do nothing when none was given.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.images.ImageReference;
import epic.mychart.android.library.shared.display.DateStrings;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Date;
import java.util.TimeZone;

/**
 * A view model for the appointment details shown in the appointment list. It provides the texts, images,
 * actions and visibility flags for a single appointment.
 */
public class AppointmentDetails implements AppointmentViewModel3 {
    /**
     * Fixed at construction; every bind step and handler reads it.
     */
    @NonNull private final Appointment appointment;

    /**
     * When it is null, checkIn, tapAppointment, openEvisit and openDirections all return without
     * effect.
     */
    @Nullable private DetailsListener listener;

    /**
     * Each flag is false unless a bind step sets it. For example, showTime and showDepartment are
     * assigned only for telemedicine appointments.
     */
    private boolean checkInAvailable = false;
    private boolean canReschedule = false;
    private boolean hasProvider = false;
    private boolean hasLocation = false;
    private boolean showDepartment = false;
    private boolean showTime = false;
    private boolean showDirections = false;
    private boolean showEvisit = false;

    /**
     * Both are null when the appointment has no start date.
     */
    @Nullable private DateStrings dateRange;
    /**
     * For e-visits, the e-visit status text replaces the date header.
     */
    @Nullable private TextProvider headerText;

    /**
     * Resolves to expected-time text. bindDepartment leaves it null for upcoming ED visits, and in
     * bindLocation it resolves to null for time-TBD appointments.
     */
    @Nullable
    private TextProvider detailText;

    /**
     * Resolves to the arrival or join time only when the appointment has a different start time;
     * otherwise it resolves to null.
     */
    @Nullable private TextProvider locationText;
    /**
     * visitTypeText holds the duration text and departmentText holds the appointment type text;
     * visitTypeText has no setter.
     */
    @Nullable private TextProvider visitTypeText;
    @Nullable private TextProvider departmentText;

    /**
     * Stays null without a primary provider or when that provider's image may not be shown.
     */
    @Nullable private ImageReference providerImage;
    @Nullable private TextProvider providerNameText;
    @Nullable private TextProvider providerSpecialtyText;
    @Nullable private TextProvider contactText;

    /**
     * Set by whichever bind method ran; secondaryLocationText has no setter and stays null when no
     * usable name exists.
     */
    @Nullable private TextProvider statusText;
    @Nullable private TextProvider secondaryLocationText;

    /**
     * Stored only by bindLocation, and only when the count is positive.
     */
    @Nullable private Integer procedureCount;
    /**
     * secondaryAction is the cancel icon, present when a contact method exists; primaryAction is
     * the check-in icon, present when check-in is in progress.
     */
    @Nullable private IconData secondaryAction;
    @Nullable private IconData primaryAction;

    public AppointmentDetails(@NonNull final Appointment appointment, @Nullable DetailsListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        // bindHeader fills the fields shared by every appointment. The branch below fills the
        // detail, specialty, status, contact, secondary-location, procedure-count and hasProvider
        // fields, which bindHeader never writes.
        bindHeader(appointment);
        if (appointment.isAdmissionOrLD()) {
            bindLocation(appointment);
        } else {
            bindDepartment(appointment);
        }
    }

    private void bindHeader(@NonNull final Appointment appointment) {
        final Date apptDate = appointment.getDateTime();

        final Appointment.VisitCategory visitCategory = appointment.getVisitCategory();

        // Without a start date, both values are cleared, though the e-visit branch below can still
        // set a header.
        if (!AppointmentHelper.hasStartDate(appointment)) {
            setDateRange(null);
            setHeaderText(null);
        } else {
            // The same effective time zone feeds both the DateStrings and the header formatting,
            // so the header date matches the date range.
            final TimeZone timeZone = appointment.getEffectiveTimeZone();
            setDateRange(new DateStrings(apptDate, timeZone));

            setHeaderText(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                @Nullable
                public String resolve(@NonNull Context context) {
                    // Upcoming ED visits wrap a day-of-week-and-full-month date in the
                    // expected-date string; all others use the FULL style alone.
                    if (appointment.isUpcomingED()) {
                        return context.getString(R.string.wp_ed_visit_expected_date, DateFormatUtils.formatDate(context, apptDate, DateFormatUtils.DateStyle.DAY_IN_WEEK_AND_FULL_MONTH, timeZone));
                    } else {
                        return DateFormatUtils.formatDate(context, apptDate, DateFormatUtils.DateStyle.FULL, timeZone);
                    }
                }
            }));
        }

        // Runs after the date branch, so for e-visits the status text replaces any date header,
        // even when no start date exists.
        if (appointment.hasEVisitFlag()) {
            setHeaderText(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                @Nullable
                public String resolve(@NonNull Context context) {
                    return getEVisitStatusText(appointment, context);
                }
            }));
        }

        Provider primaryProvider = appointment.getPrimaryProvider();
        // With no primary provider, the name and image stay null.
        if (primaryProvider != null) {
            String primaryProviderName = primaryProvider.getName();
            // The Provider itself is stored as the ImageReference, but only when
            // ProviderImageView.canShowImage allows it.
            Provider primaryProviderToDisplay = ProviderImageView.canShowImage(primaryProvider) ? primaryProvider : null;
            setProviderNameText(new TextProvider.PlainTextProvider(primaryProviderName));
            setProviderImage(primaryProviderToDisplay);
        }

        setLocationText(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            @Nullable
            public String resolve(@NonNull Context context) {
                if (AppointmentHelper.hasDifferentStartTime(appointment)) {
                    return AppointmentHelper.getArrivalOrJoinTimeText(context, appointment);
                }
                return null;
            }
        }));

        // Assigned directly because visitTypeText has no setter.
        visitTypeText = AppointmentHelper.getDurationText(appointment);
        setDepartmentText(appointment.getAppointmentTypeText());

        // A contact method makes check-in available and adds a cancel icon as the secondary
        // action; without one, secondaryAction stays null.
        if (AppointmentRequests.hasContactMethod(appointment)) {
            setCheckInAvailable(true);
            setSecondaryAction(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointments_cancel_appointment_button_title), R.drawable.wp_icon_cancel));
        } else {
            setCheckInAvailable(false);
        }

        // For an appointment with component appointments, any child whose check-in is in progress
        // counts. Otherwise, check-in must be enabled and the aggregate status must not be
        // Completed. For example, enabled check-in with a Completed status gives false, so no
        // primary action is created.
        boolean hasInStaffAdmission = appointment.hasComponentAppointments() ? AppointmentHelper.isAnyChildCheckInInProgress(appointment) :
                AppointmentHelper.isCheckInEnabled(appointment) && appointment.getAggregateECheckInStatus() != Appointment.ECheckInStatus.Completed;

        // The same value drives canReschedule and whether the check-in icon exists, so the two
        // always agree.
        setCanReschedule(hasInStaffAdmission);

        if (hasInStaffAdmission) {
            IconData checkInIconData = new IconData();
            // The title resolves lazily, but the icon is chosen once: the questionnaire icon for
            // e-visits and the online check-in icon otherwise.
            checkInIconData.setItem(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                public String resolve(@NonNull Context context) {
                    return AppointmentHelper.getCheckInTitle(context, appointment);
                }
            }));
            if (appointment.hasEVisitFlag()) {
                checkInIconData.setIconResId(R.drawable.wp_icon_questionnaire);
            } else {
                checkInIconData.setIconResId(R.drawable.wp_icon_check_in_online);
            }

            setPrimaryAction(checkInIconData);
        }

        // A joinable video visit shows the time and hides the department; a telemedicine visit
        // that cannot be joined yet does the reverse.
        if (appointment.isTelemedicine()) {
            boolean canJoin = AppointmentHelper.canJoinVideoVisit(appointment);
            setShowTime(canJoin);
            setShowDepartment(!canJoin);
        }

        // hasLocation is true when any check-in is pending.
        setHasLocation(AppointmentHelper.isAnyCheckInPending(appointment));

        boolean isOrgActive = appointment.isOrganizationActive();
        // Requires an upcoming admission with zero procedures and the PREADMISSION security point;
        // because && short-circuits, the current account is read only when the first two
        // conditions hold.
        boolean isSecurityPoint = appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission && appointment.getProcedureCount() == 0 &&
                SessionStore.getCurrentAccount().hasSecurityPoint("PREADMISSION");

        // Any one of the three conditions is enough to show directions.
        setShowDirections(SessionStore.hasFeature("APPTDETAILS") || isOrgActive || isSecurityPoint);

        setShowEvisit(appointment.hasEVisitFlag());
    }

    private String getEVisitStatusText(@NonNull Appointment appointment, @NonNull Context context) {
        // Passes whether the aggregate e-check-in is Completed into getEVisitStatus, and the
        // returned status selects the string. UNDER_REVIEW, READ_MESSAGE and DELETED_RESPONSE
        // share the under-review wording, and any status not listed falls to not-yet-submitted.
        switch (appointment.getEVisit().getEVisitStatus(appointment.getAggregateECheckInStatus() == Appointment.ECheckInStatus.Completed)) {
            case NEW_MESSAGE:
                return context.getString(R.string.wp_futureappointment_evisit_status_new_message);
            case UNDER_REVIEW:
            case READ_MESSAGE:
            case DELETED_RESPONSE:
                return context.getString(R.string.wp_futureappointment_evisit_status_under_review);
            case SUBMITTED:
                return context.getString(R.string.wp_futureappointment_evisit_status_submitted);
            default:
                return context.getString(R.string.wp_futureappointment_evisit_status_not_yet_submitted);
        }
    }

    /* Binds detail text and department data for appointments that are not admissions */
    private void bindDepartment(@NonNull final Appointment appointment) {
        // Reads this.appointment, which is the same object the constructor passes in as the
        // parameter.
        if (!this.appointment.isUpcomingED()){
            setDetailText(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                public String resolve(@NonNull Context context) {
                    return AppointmentHelper.getExpectedTimeText(context, AppointmentDetails.this.appointment);
                }
            }));
        } else {
            setDetailText(null);
        }

        String departmentName;
        String arrivalLocationName;
        String inpatientUnitName;

        Department primaryDepartment = appointment.getPrimaryDepartment();
        // Without a primary department, the specialty, status and secondary-location texts all
        // stay null.
        if (primaryDepartment != null) {
            departmentName = primaryDepartment.getName();
            // Only regular appointments get the department name as specialty text and
            // AppointmentHelper.getDepartmentName as status text.
            if (AppointmentHelper.isRegularAppointment(appointment)) {
                setProviderSpecialtyText(new TextProvider.PlainTextProvider(departmentName));
                arrivalLocationName = AppointmentHelper.getDepartmentName(appointment);
                setStatusText(new TextProvider.PlainTextProvider(arrivalLocationName));
            }

            inpatientUnitName = AppointmentHelper.getDepartmentOrProviderName(appointment);
            // A whitespace-only name counts as missing, so the getter returns null instead of
            // blank text.
            if (!StringUtils.isNullOrWhiteSpace(inpatientUnitName)) {
                secondaryLocationText = new TextProvider.PlainTextProvider(inpatientUnitName);
            } else {
                secondaryLocationText = null;
            }
        }

        // Both bind methods set hasProvider from the organization's active flag.
        setHasProvider(appointment.isOrganizationActive());
    }

    private void bindLocation(@NonNull final Appointment appointment) {
        AppointmentLocation apptLoc = appointment.getLocation();

        // A missing location or department gives a null name, which the blank checks below treat
        // as absent.
        String apptName = apptLoc == null ? null : apptLoc.getName();
        Department department = appointment.getPrimaryDepartment();
        String deptName = department == null ? null : department.getName();

        setDetailText(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            @Nullable
            public String resolve(@NonNull Context context) {
                // Time-TBD is checked each time the provider resolves, and yields null in place of
                // the expected time.
                if (appointment.isTimeTbd()) {
                    return null;
                }

                return AppointmentHelper.getExpectedTimeText(context, appointment);
            }
        }));

        String inpatientUnitName = AppointmentHelper.getInpatientUnitName(appointment);

        if (!StringUtils.isNullOrWhiteSpace(inpatientUnitName)) {
            secondaryLocationText = new TextProvider.PlainTextProvider(inpatientUnitName);
        } else {
            secondaryLocationText = null;
        }

        // The location name takes priority and becomes the contact text. The department name is
        // used as specialty text only when there is no location name and the visit is not
        // telemedicine.
        if (!StringUtils.isNullOrWhiteSpace(apptName)) {
            setContactText(new TextProvider.PlainTextProvider(apptName));
        } else if (!appointment.isTelemedicine() && !StringUtils.isNullOrWhiteSpace(deptName)) {
            setProviderSpecialtyText(new TextProvider.PlainTextProvider(deptName));
        }

        // Virtual visits, or a missing department, leave the status text null.
        if (!appointment.isVirtualVisit() && department != null) {
            setStatusText(new TextProvider.PlainTextProvider(department.getArrivalLocation()));
        }

        int procCount = appointment.getProcedureCount();
        // A zero count leaves procedureCount null, and getProcedureCountText further requires more
        // than one.
        if (procCount > 0) {
            setProcedureCount(procCount);
        }

        setHasProvider(appointment.isOrganizationActive());
    }

    /**
     * Handler for interactions with the appointment, will invoke {@link DetailsListener#onCheckIn(Appointment, AppointmentRequests.ContactMethod)}
     */
    public void checkIn() {
        if (listener == null) {
            return;
        }

        // The contact method is looked up at tap time rather than cached, and the listener decides
        // how to check in with it.
        AppointmentRequests.ContactMethod method = AppointmentRequests.getContactMethod(appointment);
        listener.onCheckIn(appointment, method);
    }

    /**
     * Handler for interactions with the appointment, will invoke {@link DetailsListener#onAppointmentTapped(Appointment)}
     */
    public void tapAppointment() {
        if (listener == null) {
            return;
        }

        listener.onAppointmentTapped(appointment);
    }

    /**
     * Handler for e-visit button interactions, will invoke {@link DetailsListener#onEvisit(Appointment)}
     */
    public void openEvisit() {
        if (listener == null) {
            return;
        }

        listener.onEvisit(appointment);
    }

    /**
     * Handler for the directions button interactions, will invoke {@link DetailsListener#onDirections(Appointment)}
     */
    public void openDirections() {
        if (listener == null) {
            return;
        }

        listener.onDirections(appointment);
    }

    public void setCheckInAvailable(boolean checkInAvailable) {
        this.checkInAvailable = checkInAvailable;
    }

    public boolean isCheckInAvailable() {
        return checkInAvailable;
    }

    @Nullable
    public DateStrings getDateRange() {
        return dateRange;
    }

    public void setDateRange(@Nullable DateStrings dateRange) {
        this.dateRange = dateRange;
    }

    public void setHeaderText(@Nullable TextProvider headerText) {
        this.headerText = headerText;
    }

    @Nullable
    public String getHeaderText(Context context) {
        return headerText == null ? null : headerText.getString(context);
    }

    public void setLocationText(@Nullable TextProvider locationText) {
        this.locationText = locationText;
    }

    @Nullable
    public String getLocationText(Context context) {
        return locationText == null ? null : locationText.getString(context);
    }

    public void setDetailText(@Nullable TextProvider detailText) {
        this.detailText = detailText;
    }

    @Nullable
    public String getDetailText(Context context) {
        return detailText == null ? null : detailText.getString(context);
    }

    /**
     * Returns the appointment type text that bindHeader stored, unless it was replaced through the
     * setter.
     */
    @Nullable
    public String getDepartmentText(Context context) {
        return departmentText == null ? null : departmentText.getString(context);
    }

    public void setDepartmentText(@Nullable TextProvider departmentText) {
        this.departmentText = departmentText;
    }

    @Nullable
    public ImageReference getProviderImage() {
        return providerImage;
    }

    public void setProviderImage(@Nullable ImageReference providerImage) {
        this.providerImage = providerImage;
    }

    @Nullable
    public String getProviderNameText(Context context) {
        return providerNameText == null ? null : providerNameText.getString(context);
    }

    public void setProviderNameText(@Nullable TextProvider providerNameText) {
        this.providerNameText = providerNameText;
    }

    @Nullable
    public String getProviderSpecialtyText(Context context) {
        return providerSpecialtyText == null ? null : providerSpecialtyText.getString(context);
    }

    public void setProviderSpecialtyText(@Nullable TextProvider providerSpecialtyText) {
        this.providerSpecialtyText = providerSpecialtyText;
    }

    @Nullable
    public String getContactText(Context context) {
        return contactText == null ? null : contactText.getString(context);
    }

    public void setContactText(@Nullable TextProvider contactText) {
        this.contactText = contactText;
    }

    @Nullable
    public String getStatusText(Context context) {
        return statusText == null ? null : statusText.getString(context);
    }

    public void setStatusText(@Nullable TextProvider statusText) {
        this.statusText = statusText;
    }

    @Nullable
    public String getSecondaryLocationText(Context context) {
        return secondaryLocationText == null ? null : secondaryLocationText.getString(context);
    }

    @Nullable
    public String getVisitTypeText(Context context) {
        return visitTypeText == null ? null : visitTypeText.getString(context);
    }

    @Nullable
    public String getProcedureCountText(Context context) {
        // For example, a count of 3 selects the plural form for 3 and substitutes 3 into it. A
        // count of 1, or a null count, returns null, so a single procedure gets no count text.
        if (procedureCount != null && procedureCount > 1) {
            return context.getResources().getQuantityString(R.plurals.wp_appointment_number_upcoming_procedures, procedureCount, procedureCount);
        }

        return null;
    }

    public void setProcedureCount(@Nullable Integer procedureCount) {
        this.procedureCount = procedureCount;
    }

    public void setPrimaryAction(@Nullable IconData primaryAction) {
        this.primaryAction = primaryAction;
    }

    @Nullable
    public IconData getPrimaryAction() {
        return primaryAction;
    }

    @Nullable
    public IconData getSecondaryAction() {
        return secondaryAction;
    }

    public void setSecondaryAction(@Nullable IconData secondaryAction) {
        this.secondaryAction = secondaryAction;
    }

    /**
     * Returns the check-in-in-progress value computed in bindHeader.
     */
    public boolean canRescheduleNow() {
        return canReschedule;
    }

    public void setCanReschedule(boolean canReschedule) {
        this.canReschedule = canReschedule;
    }

    public boolean hasProvider() {
        return hasProvider;
    }

    public void setHasProvider(boolean hasProvider) {
        this.hasProvider = hasProvider;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    public boolean showDepartment() {
        return showDepartment;
    }

    public void setShowDepartment(boolean showDepartment) {
        this.showDepartment = showDepartment;
    }

    public boolean showTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /**
     * Evaluated on every call, unlike the stored flags; shouldShowCheckIn is not called when the
     * stored arrival-monitor setting is off.
     */
    public boolean canShowCheckIn(Context context) {
        return ArrivalMonitor.isEnabledStored() && ArrivalMonitor.shouldShowCheckIn(appointment, context);
    }

    public boolean showDirections() {
        return showDirections;
    }

    public void setShowDirections(boolean showDirections) {
        this.showDirections = showDirections;
    }

    public boolean showEvisit() {
        return showEvisit;
    }

    public void setShowEvisit(boolean showEvisit) {
        this.showEvisit = showEvisit;
    }

    /**
     * Common callback for appointment details.
     */
    public interface DetailsListener {
        /**
         * Callback to handle interactions with the appointment entire shade.
         *
         * @param appointment the appointment the user interacted with.
         */
        void onAppointmentTapped(@NonNull Appointment appointment);

        /**
         * Callback to handle check in.
         *
         * @param appointment the appointment the user is wanting to check in to.
         * @param contactMethod the entity that is responsible for handling the check in request.
         */
        void onCheckIn(@NonNull Appointment appointment, @NonNull AppointmentRequests.ContactMethod contactMethod);

        /**
         * Callback to handle e-visit button interactions.
         *
         * @param appointment the appointment getting the e-visit button interaction.
         */
        void onEvisit(@NonNull Appointment appointment);

        /**
         * Callback to handle directions events.
         *
         * @param appointment the appointment getting the directions button interaction.
         */
        void onDirections(@NonNull Appointment appointment);
    }
}
