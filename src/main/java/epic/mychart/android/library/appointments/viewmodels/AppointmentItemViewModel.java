package epic.mychart.android.library.appointments.viewmodels;

/**
 * The placeholder row of an appointment list section while its appointments load. A past
 * appointments section also ends with one while more pages can be loaded; showing it loads the
 * next page.
 */
public class AppointmentItemViewModel implements AppointmentViewModel3 {

    /**
     * Creates the loading row; it carries no data.
     */
    public AppointmentItemViewModel() {
    }
}
