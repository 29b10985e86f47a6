package epic.mychart.android.library.general;

public enum AccessStatus {
ACTIVE, ACTIVEWARN;
}
