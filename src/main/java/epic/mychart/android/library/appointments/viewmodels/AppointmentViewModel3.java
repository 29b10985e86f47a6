package epic.mychart.android.library.appointments.viewmodels;

/**
 * The view model of one item of an appointment list. The list picks the view that shows an item
 * by the item's class (see {@link AppointmentItemType#typeForItemViewModel}).
 */
public interface AppointmentViewModel3
{
}
