package epic.mychart.android.library.utilities;

public class CalendarHelper {
public interface PermissionListener {}
}
