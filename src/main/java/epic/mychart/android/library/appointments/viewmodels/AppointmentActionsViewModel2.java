/*
 * Turns a SectionData into two observable child models for an appointment's action area and relays
 * every callback from those children to one optional listener. updateAppointment fills
 * detailsViewModel with an AppointmentActions and videoViewModel with either a WaitListSection or
 * null, and both children are wired back to this object. setListener only accepts an
 * AppointmentActionsListener. Each relay method returns quietly while no listener is set, so
 * callbacks fired before setListener are lost rather than queued.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.ServiceResponse;

public class AppointmentActionsViewModel2 implements AppointmentViewModel2,
        AppointmentActions.ActionListener, WaitListSection.WaitListListener {

    /**
     * Receiver for the actions relayed by this view model; each relay method below calls exactly
     * one of these methods.
     */
    public interface AppointmentActionsListener {
        void onAppointmentAction(@NonNull Appointment appointment);
        void onLinkAction(@NonNull String url, @NonNull String linkText);
        void onAttachmentSelected(@Nullable ServiceResponse response);
        void onAttachmentRemoved(@Nullable ServiceResponse response);
        void onDismissed();

        void onAppointmentOpened(@NonNull Appointment appointment);
        void onAppointmentCancelRequested(@NonNull Appointment appointment);
        void onAppointmentRescheduleRequested(@NonNull Appointment appointment);
        void onAppointmentCheckInRequested(@NonNull Appointment appointment);
        void onAppointmentShareRequested(@NonNull Appointment appointment);
        void onAppointmentReminderRequested(@NonNull Appointment appointment);
    }

    /**
     * Stays null until setListener receives a matching object; a null or non-matching argument
     * leaves the previous listener in place, so passing null does not clear it.
     */
    @Nullable
    private AppointmentActionsListener listener;

    /**
     * Holds null until the first successful updateAppointment; each update publishes a new
     * AppointmentActions instead of changing the old one.
     */
    @NonNull
    public final PEChangeObservable<AppointmentActions> detailsViewModel = new PEChangeObservable<>(null);
    /**
     * Null when the appointment fails WaitListSection.canShowWaitList; startVideo relies on that
     * null to do nothing.
     */
    @NonNull
    public final PEChangeObservable<WaitListSection> videoViewModel = new PEChangeObservable<>(null);

    @Override
    public void setListener(@Nullable Object listener) {
        if (listener instanceof AppointmentActionsListener) {
            this.listener = (AppointmentActionsListener) listener;
        }
    }

    @Override
    public void updateAppointment(@NonNull SectionData details) {
        // When details cannot be shown, both observables keep whatever an earlier update put in
        // them; nothing is cleared.
        if (!canShowDetails(details)) {
            return;
        }

        Appointment appointment = details.appointment;
        detailsViewModel.setValue(new AppointmentActions(appointment, this));
        if (WaitListSection.canShowWaitList(appointment)) {
            videoViewModel.setValue(new WaitListSection(appointment, this));
        }
        else {
            // Clearing here matters: without it, a section built for a previous appointment would
            // stay published after an update that no longer qualifies.
            videoViewModel.setValue(null);
        }
    }

    /**
     * Returns false only when isAdmissionOrLD is true; it is static so callers can decide
     * visibility before building this view model.
     */
    public static boolean canShowDetails(@NonNull SectionData details) {
        return !details.appointment.isAdmissionOrLD();
    }

    /**
     * Delegates to the current WaitListSection's onRemoveClicked. It is a no-op before the first
     * update or when the last update published null.
     */
    public void startVideo() {
        WaitListSection videoSection = videoViewModel.getValue();
        if (videoSection == null) {
            return;
        }
        videoSection.onRemoveClicked();
    }

    @Override
    public void onCancelReschedule(@NonNull Appointment appointment) {
        // Guard shared by every relay method: the event is dropped when no listener is attached.
        if (listener == null) {
            return;
        }
        listener.onAppointmentOpened(appointment);
    }

    @Override
    public void onReschedule(@NonNull Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentCancelRequested(appointment);
    }

    @Override
    public void onDirectRequest(@NonNull Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentRescheduleRequested(appointment);
    }

    @Override
    public void onRequest(@NonNull Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentCheckInRequested(appointment);
    }

    @Override
    public void onCall(@NonNull Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentShareRequested(appointment);
    }

    @Override
    public void onNoneAction(@NonNull Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentReminderRequested(appointment);
    }

    @Override
    public void onShare(@NonNull String url, @NonNull String linkText) {
        if (listener == null) {
            return;
        }
        listener.onLinkAction(url, linkText);
    }

    @Override
    public void onDetailsRequested(@NonNull Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentAction(appointment);
    }

    @Override
    public void onAddRequested() {
        if (listener == null) {
            return;
        }
        listener.onDismissed();
    }

    /**
     * The ServiceResponse may be null and is passed unchanged to onAttachmentSelected.
     */
    @Override
    public void onAddFailed(@Nullable ServiceResponse fdiError) {
        if (listener == null) {
            return;
        }
        listener.onAttachmentSelected(fdiError);
    }

    @Override
    public void onRemoveFailed(@Nullable ServiceResponse fdiError) {
        if (listener == null) {
            return;
        }
        listener.onAttachmentRemoved(fdiError);
    }
}
