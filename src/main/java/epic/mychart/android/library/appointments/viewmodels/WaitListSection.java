/*
 * Action-button row that lets a patient join or leave an appointment's wait list. The constructor
 * fills the header, message and button from the appointment's current wait-list state. A click
 * sends a request through AppointmentRequests.updateWaitList; on success the appointment's flag is
 * flipped and the texts are rebuilt, and on error the listener is told. canShowWaitList is the
 * static check for whether the row applies to an appointment at all.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.SessionStore;

public class WaitListSection extends ActionButtonViewModel {
    /**
     * The success callbacks change the wait-list flag on this same object.
     */
    @NonNull private Appointment appointment;
    @Nullable private WaitListListener listener;

    WaitListSection(@NonNull Appointment appointment, @Nullable WaitListListener listener) {
        this.listener = listener;
        this.appointment = appointment;

        addWaitListItems(appointment);

        stopLoading();
        resetAction();
    }

    /**
     * The header and message follow isOnWaitList; a button is added only when UPDATEWAITLIST is
     * enabled, the appointment can be added to a wait list, and either its organization is
     * inactive or H2G actions are available. When those conditions fail, no action info is set
     * here.
     */
    private void addWaitListItems(@NonNull Appointment appointment) {
        if (appointment.isOnWaitList()) {
            setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_on_waitlist_detail_header));
            setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_on_waitlist_detail_message));

            // For example, an appointment on the wait list with an active organization and no H2G
            // actions gets the header and message but no remove button.
            if (SessionStore.hasFeature("UPDATEWAITLIST") &&
                    appointment.canAddToWaitList() &&
                    (appointment.isOrganizationActive() == false || SessionStore.hasH2GActions())) {
                setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_remove_from_wait_list_button_title),
                        R.drawable.wp_icon_wait_list_remove));
            }
        } else {
            setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_off_waitlist_detail_header));
            setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_off_waitlist_detail_message));

            if (SessionStore.hasFeature("UPDATEWAITLIST") &&
                    appointment.canAddToWaitList() &&
                    (appointment.isOrganizationActive() == false || SessionStore.hasH2GActions())) {
                setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_get_on_wait_list_button_title),
                        R.drawable.wp_icon_wait_list_add));
            }
        }
    }

    /**
     * The first matching case decides: an active organization without H2G actions, component
     * appointments, an upcoming ED visit, or an active offer each hide the row; otherwise it shows
     * when the appointment is on the list or can be added.
     */
    static boolean canShowWaitList(@NonNull Appointment appointment) {
        if (appointment.isOrganizationActive() && !(SessionStore.hasH2GActions())) return false;
        if (appointment.hasComponentAppointments()) return false;
        if (appointment.isUpcomingED()) return false;

        WaitListEntry waitListEntry = appointment.getWaitListEntry();
        // A missing wait-list entry counts as having no offer.
        Offer offer = (waitListEntry == null) ? null : waitListEntry.getOffer();
        if (offer != null && offer.getStatus() == Offer.Status.Active) return false;

        return appointment.isOnWaitList() || appointment.canAddToWaitList();
    }

    /**
     * Needs the AutoWaitList access feature and a non-blank contact serial number. On the list and
     * addable leads to REMOVE; on the list but not addable asks the listener to handle adding; off
     * the list leads to ADD.
     */
    public void onActionClicked() {
        if (!SessionStore.hasFeatures2014(AuthenticateResponse.AccessFeature.AutoWaitList)) return;
        if (StringUtils.isNullOrWhiteSpace(appointment.getContactSerialNumber())) return;

        if (appointment.isOnWaitList()) {
            if (appointment.canAddToWaitList()) {
                updateWaitList(appointment, AppointmentRequests.WaitListAction.REMOVE);
            } else {
                if (listener != null) {
                    listener.onAddRequested();
                }
            }
        } else {
            updateWaitList(appointment, AppointmentRequests.WaitListAction.ADD);
        }
    }

    /**
     * Removal checks only the contact serial number, not the AutoWaitList feature.
     */
    public void onRemoveClicked() {
        if (StringUtils.isNullOrWhiteSpace(appointment.getContactSerialNumber())) return;
        updateWaitList(appointment, AppointmentRequests.WaitListAction.REMOVE);
    }

    /**
     * Loading starts before the request, and every callback stops it first, so it ends on both
     * success and error.
     */
    private void updateWaitList(@NonNull Appointment appointment, @NonNull final AppointmentRequests.WaitListAction action) {
        startLoading();
        AppointmentRequests.updateWaitList(appointment, action, new AppointmentRequests.WaitListCallback() {
            @Override
            public void onAdded() {
                stopLoading();
                // Local state changes only on success, and rebuilding flips the header and button
                // to the new state.
                WaitListSection.this.appointment.setOnWaitList(true);
                addWaitListItems(WaitListSection.this.appointment);
            }

            @Override
            public void onRemoved() {
                stopLoading();
                WaitListSection.this.appointment.setOnWaitList(false);
                addWaitListItems(WaitListSection.this.appointment);
            }

            // On failure the appointment's flag is left unchanged and the error, which may be
            // null, goes to the listener.
            @Override
            public void onAddError(@Nullable ServiceResponse error) {
                stopLoading();
                if (listener != null) {
                    listener.onAddFailed(error);
                }
            }

            @Override
            public void onRemoveError(@Nullable ServiceResponse error) {
                stopLoading();
                if (listener != null) {
                    listener.onRemoveFailed(error);
                }
            }
        });
    }

    /**
     * Callbacks the host gets for add requests that need its handling and for failed add or remove
     * requests.
     */
    public interface WaitListListener {
        void onAddRequested();
        void onAddFailed(@Nullable ServiceResponse error);
        void onRemoveFailed(@Nullable ServiceResponse error);
    }
}
