package epic.mychart.android.library.api.alerts;

/**
 * Alert about new released document.
 */
public interface IWPNewReleasedDocumentAlert extends IWPAlert {
}
