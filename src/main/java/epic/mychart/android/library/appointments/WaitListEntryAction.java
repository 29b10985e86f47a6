package epic.mychart.android.library.appointments;

/**
 * An action on a wait list entry (accepting or declining its offer, cancelling or confirming an
 * appointment) that runs once the patient confirms it in a dialog.
 */
public interface WaitListEntryAction {
    /**
     * Runs the action.
     */
    void onAction();
}
