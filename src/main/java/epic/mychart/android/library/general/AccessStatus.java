package epic.mychart.android.library.general;

/**
 * The state of a user's access to a patient's record, as the server names it.
 */
public enum AccessStatus {
    /** The access is in force. */
    ACTIVE,
    /** The access is in force but ends soon; the user is warned. */
    ACTIVEWARN
}
