package epic.mychart.android.library.utilities;

public class PermissionHelper {
public enum RationaleMode { ALWAYS_SHOW_ERROR, SHOW_IF_NEVER_ASK_AGAIN }
public interface PermissionCallback {}
public interface PermissionRationaleCallback {}
}
