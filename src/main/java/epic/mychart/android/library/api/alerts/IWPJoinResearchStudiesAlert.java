package epic.mychart.android.library.api.alerts;

/**
 * Alert about join research studies.
 */
public interface IWPJoinResearchStudiesAlert extends IWPAlert {
}
