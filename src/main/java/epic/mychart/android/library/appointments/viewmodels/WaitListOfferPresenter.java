package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;

import java.util.Date;

/**
 * The view model for wait list offer items.  Determines the data to be shown
 * based on the wait list entry of the appointment given to updateAppointment.
 */
public class WaitListOfferPresenter implements AppointmentViewModel2, AppointmentViewModel3 {
    /**
     * Listener for when the user takes an action on a WaitListOfferPresenter.
     */
    public interface Listener {
        /**
         * Called when the user accepts the offer.
         * @param entry The entry for which the user is accepting the offer.
         */
        void onAccept(@NonNull WaitListEntry entry);

        /**
         * Called when the user declines the offer.
         * @param entry The entry for which the user is declining the offer.
         */
        void onDecline(@NonNull WaitListEntry entry);
    }

    /**
     * The details for the offered appointment.
     */
    public final @NonNull PEChangeObservable<WaitListOfferItem> offerAppointment = new PEChangeObservable<>(null);

    /**
     * The details for the wait listed appointment.
     */
    public final @NonNull PEChangeObservable<WaitListOfferItem> waitListAppointment = new PEChangeObservable<>(null);
    /**
     * Set only by updateEntry, and only to an entry whose offer was Active at that moment. It
     * stays null until then, and while it is null accept and decline do nothing.
     */
    private @Nullable WaitListEntry entry;
    private @Nullable Listener listener;

    /**
     * Both observables stay null until updateAppointment supplies an entry with an active offer.
     */
    public WaitListOfferPresenter() {}

    public WaitListOfferPresenter(@NonNull WaitListEntry entry, @Nullable Listener listener) {
        this.listener = listener;
        updateEntry(entry);
    }

    //region AppointmentViewModel2
    @Override
    public void updateAppointment(@NonNull SectionData data) {
        updateEntry(data.appointment.getWaitListEntry());
    }

    @Override
    public void setListener(@Nullable Object listener) {
        // A value that is not a Listener, including null, is ignored and the previous listener is
        // kept.
        if (listener instanceof Listener) {
            this.listener = (Listener)listener;
        }
    }
    //endregion

    /**
     * To be tied to the appropriate Accept action.
     */
    public void accept() {
        if (listener == null || entry == null) {
            return;
        }
        listener.onAccept(entry);
    }

    /**
     * To be tied to the appropriate Decline action.
     */
    public void decline() {
        if (listener == null || entry == null) {
            return;
        }
        listener.onDecline(entry);
    }

    private void updateEntry(@Nullable WaitListEntry entry) {
        // An entry without an active offer is ignored entirely. The previous entry and both
        // observables keep their last values rather than being cleared.
        if (!hasActiveOffer(entry)) {
            return;
        }
        this.entry = entry;

        Offer offer = entry.getOffer();
        if (offer != null) {
            // A missing offered appointment clears only the offered item. The wait-listed item can
            // still be shown.
            AutoWaitListAppointment offerAppointment = offer.getAppointment();
            if (offerAppointment != null) {
                this.offerAppointment.setValue(new WaitListOfferItem(offerAppointment,false));
            } else {
                this.offerAppointment.setValue(null);
            }
        } else {
            this.offerAppointment.setValue(null);
        }

        AutoWaitListAppointment waitListAppt = entry.getWaitListAppointment();
        if (waitListAppt != null) {
            waitListAppointment.setValue(new WaitListOfferItem(waitListAppt, true));
        } else {
            waitListAppointment.setValue(null);
        }
    }

    /**
     * True only for a non-null entry whose offer has status Active. Any other status, or a missing
     * entry or offer, hides the offer.
     */
    private static boolean hasActiveOffer(@Nullable WaitListEntry entry) {
        if (entry == null) {
            return false;
        }
        Offer offer = entry.getOffer();
        if (offer == null) {
            return false;
        }
        return offer.getStatus() == Offer.Status.Active;
    }

    /**
     * Helper method for whether or not a SectionData with an appointment should show the wait list offer card.
     * @param data The SectionData to check.
     * @return Whether or not the wait list offer card should be shown.
     */
    public static boolean isActiveOffer(@NonNull SectionData data) {
        // Uses the same rule as updateEntry, so the card is shown exactly when updateEntry would
        // accept the appointment's entry.
        return (hasActiveOffer(data.appointment.getWaitListEntry()));
    }

    /**
     * Formats the offer text for the given context
     *
     * @param context The context used for resolving resources
     * @return The offer text for the given context
     */
    public @Nullable CharSequence getOfferDateText(Context context) {
        // Returns null until an entry with an active offer has been stored.
        Offer offer = entry == null ? null : entry.getOffer();
        if (offer == null) {
            return null;
        }

        // Falls back to the current date when the offer has no expiration date
        Date expDateTime = offer.getExpirationDate();
        return AppointmentHelper.getFastPassOfferText(context, expDateTime == null ? new Date() : expDateTime, true);
    }

    /**
     * Formats the offer text for the given context as a plain string
     * @param context The context used for resolving resources
     * @return The offer text for the given context
     */
    public @Nullable String getOfferDateString(Context context) {
        Offer offer = entry == null ? null : entry.getOffer();
        if (offer == null) {
            return null;
        }
        // Unlike getOfferDateText, this formats through getOfferExpireText as a plain String. It
        // also falls back to the current date when there is no expiration date.
        Date expDateTime = offer.getExpirationDate();
        return AppointmentHelper.getOfferExpireText(context, expDateTime == null ? new Date() : expDateTime);
    }
}
