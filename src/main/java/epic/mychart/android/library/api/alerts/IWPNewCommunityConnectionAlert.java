package epic.mychart.android.library.api.alerts;

/**
 * Alert about new community connection.
 */
public interface IWPNewCommunityConnectionAlert extends IWPAlert {
}
