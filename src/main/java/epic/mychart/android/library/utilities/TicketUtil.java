package epic.mychart.android.library.utilities;

public class TicketUtil {
public enum TicketType { }
}
