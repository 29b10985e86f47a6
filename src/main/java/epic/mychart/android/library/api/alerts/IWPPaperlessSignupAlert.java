package epic.mychart.android.library.api.alerts;

/**
 * Alert about paperless signup.
 */
public interface IWPPaperlessSignupAlert extends IWPAlert {
}
