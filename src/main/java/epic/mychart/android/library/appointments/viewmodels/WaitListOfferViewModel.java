/*
 * Wraps one wait-list entry as a list row model: it forwards accept and decline to an optional
 * listener and formats the offer's expiry for display. When the entry's offer carries an
 * AutoWaitListAppointment, the constructor wraps it in a WaitListOfferItem, which
 * getAutoAppointment returns.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;

import java.util.Date;

public class WaitListOfferViewModel implements AppointmentViewModel3 {
    @NonNull
    private final WaitListEntry entry;
    @Nullable
    private WaitListOfferListener listener;
    /**
     * Null when the entry has no offer or the offer has no AutoWaitListAppointment;
     * setAutoAppointment can replace or clear it later.
     */
    @Nullable
    private WaitListOfferItem autoAppointment;

    public interface WaitListOfferListener {
        void onAccept(@NonNull WaitListEntry entry);
        void onDecline(@NonNull WaitListEntry entry);
    }

    public WaitListOfferViewModel(@NonNull WaitListEntry entry, @Nullable WaitListOfferListener listener) {
        this.entry = entry;
        this.listener = listener;
        Offer offer = entry.getOffer();
        if (offer != null) {
            AutoWaitListAppointment autoAppointment = offer.getAutoWaitListAppointment();
            if (autoAppointment != null) {
                setAutoAppointment(new WaitListOfferItem(autoAppointment, false));
            }
        }
    }

    /**
     * Does nothing when the model was built with a null listener, and no method sets the listener
     * afterwards.
     */
    public void accept() {
        if (listener == null) {
            return;
        }
        listener.onAccept(entry);
    }

    public void decline() {
        if (listener == null) {
            return;
        }
        listener.onDecline(entry);
    }

    /**
     * Returns null when the entry has no offer.
     */
    @Nullable
    public CharSequence getOfferDateText(Context context) {
        Offer offer = entry.getOffer();
        if (offer == null) {
            return null;
        }

        // A missing expiration date falls back to the current time, so the text is formatted as if
        // the offer ends now.
        Date endingDate = offer.getExpirationDate();
        if (endingDate == null) {
            endingDate = new Date();
        }

        return AppointmentHelper.getFastPassOfferText(context, endingDate, false);
    }

    @Nullable
    public String getOfferDateString(Context context) {
        Offer offer = entry.getOffer();
        if (offer == null) {
            return null;
        }

        // Uses the same fallback as getOfferDateText but formats with getOfferExpireText instead.
        Date endingDate = offer.getExpirationDate();
        if (endingDate == null) {
            endingDate = new Date();
        }

        return AppointmentHelper.getOfferExpireText(context, endingDate);
    }

    @Nullable
    public WaitListOfferItem getAutoAppointment() {
        return autoAppointment;
    }

    public void setAutoAppointment(@Nullable WaitListOfferItem autoAppointment) {
        this.autoAppointment = autoAppointment;
    }
}
