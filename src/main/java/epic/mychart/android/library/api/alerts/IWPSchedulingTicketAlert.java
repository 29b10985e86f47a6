package epic.mychart.android.library.api.alerts;

/**
 * Alert about scheduling ticket.
 */
public interface IWPSchedulingTicketAlert extends IWPAlert {
}
