package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;

/**
 * Appointment View Model 3 that calls the contained listener when triggered
 */
public class WaitListOfferTrigger implements AppointmentViewModel3 {
    /**
     * Interface for listening to this trigger
     */
    public interface Listener {
        /**
         * Called when the trigger fires
         * @param trigger The trigger being triggered (this)
         */
        void onTrigger(WaitListOfferTrigger trigger);
    }

    /**
     * Never reassigned after construction, so every trigger goes to this listener.
     */
    private @NonNull Listener listener;

    /**
     * Simple constructor for setting the initial property values
     * @param listener The trigger listener that will be triggered on
     */
    public WaitListOfferTrigger(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Manually trigger the listener
     */
    public void trigger() {
        // Passes itself so one listener can serve several triggers and tell them apart.
        listener.onTrigger(this);
    }
}
