package epic.mychart.android.library.general;

public class AuditItem {
public enum AuditType { Logout, ViewDocument }
public enum AuditAction { Get, Put }
}
