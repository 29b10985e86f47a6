/*
 * Supplies a task's own title, no details, and an icon chosen by the task's category for a change
 * row. Each overridden getter delegates to a public helper.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;

/**
 * An extension of ChangeActionItem for Task change events.
 *
 */

public class TaskChangeItem extends ChangeActionItem<Task> {
    public TaskChangeItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle(Context context, Task model) {
        return getTaskTitle(context, model);
    }

    public String getTaskTitle(Context context, Task model) {
        return model.getTitle();
    }

    @Override
    public String getDetails(Context context, Task model) {
        return getTaskDetails(context, model);
    }

    /**
     * Always null, so bind always hides the details line for task rows.
     */
    public String getTaskDetails(Context context, Task model) {
        return null;
    }

    @Override
    public Drawable getIcon(Context context, Task model) {
        return getTaskIcon(context, model);
    }

    /**
     * Four categories get dedicated icons, and any other category uses the general task icon. A
     * null category makes the enum switch throw a NullPointerException.
     */
    public Drawable getTaskIcon(Context context, Task model) {
        int icon;
        switch (model.getCategory()) {
            case MAR:
                icon = R.drawable.wp_icon_med_task;
                break;
            case FLOWSHEET:
                icon = R.drawable.wp_icon_flowsheet_task;
                break;
            case EDUCATION:
                icon = R.drawable.wp_icon_education_task;
                break;
            case QUESTIONNAIRE:
                icon = R.drawable.wp_icon_questionnaire;
                break;
            default:
                icon = R.drawable.wp_icon_general_task;
                break;
        }
        return context.getDrawable(icon);
    }
}
