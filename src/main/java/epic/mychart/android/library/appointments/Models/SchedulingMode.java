package epic.mychart.android.library.appointments.Models;

/**
 * How the patient can schedule appointments in the app.
 */
public enum SchedulingMode {
    /**
     * The app's own scheduling screens.
     */
    NATIVE,
    /**
     * The mobile-optimized web scheduling workflow.
     */
    WEB,
    /**
     * Scheduling is not available.
     */
    UNALLOWED
}
