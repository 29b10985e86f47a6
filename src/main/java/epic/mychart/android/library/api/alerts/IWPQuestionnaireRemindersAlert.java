package epic.mychart.android.library.api.alerts;

/**
 * Alert about questionnaire reminders.
 */
public interface IWPQuestionnaireRemindersAlert extends IWPAlert {
}
