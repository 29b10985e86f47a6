package epic.mychart.android.library.api.alerts;

/**
 * Alert about todo tasks.
 */
public interface IWPTodoTasksAlert extends IWPAlert {
}
