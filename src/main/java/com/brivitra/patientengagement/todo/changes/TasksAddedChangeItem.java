/*
 * Renders a group of task-added changes as one row: a fixed title, the general task icon, and
 * details that list every added task across all changes, one per line. Each overridden getter
 * delegates to a public helper.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TasksAddedChange;

import java.util.List;

/**
 * View for displaying a TaskAdded change action item.
 */

public class TasksAddedChangeItem extends ChangeActionItem<List<TasksAddedChange>> {
    public TasksAddedChangeItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle(Context context, List<TasksAddedChange> model) {
        return getTasksAddedTitle(context, model);
    }

    public String getTasksAddedTitle(Context context, List<TasksAddedChange> model) {
        return context.getResources().getString(R.string.wp_todo_change_task_added_title);
    }

    @Override
    public String getDetails(Context context, List<TasksAddedChange> model) {
        return getTasksAddedDetails(context, model);
    }

    /**
     * Flattens the nested lists in order and formats each task title into the detail string. For
     * example, two changes holding tasks A and then B, C produce three formatted lines for A, B
     * and C, with no trailing break. An empty list, or changes without tasks, yields an empty
     * string, which hides the details view.
     */
    public String getTasksAddedDetails(Context context, List<TasksAddedChange> tasksAddedChanges) {
        StringBuilder detailsBuilder = new StringBuilder();
        for (int i = 0; i < tasksAddedChanges.size(); i++) {
            for (int j = 0; j < tasksAddedChanges.get(i).getTasks().size(); j++) {
                // Append a line break before each listed item after the first one.
                if (detailsBuilder.length() > 0) {
                    detailsBuilder.append("\n");
                }
                String taskTitle = tasksAddedChanges.get(i).getTasks().get(j).getTitle();
                String detail = context.getResources().getString(R.string.wp_todo_change_task_added_detail, taskTitle);
                detailsBuilder.append(detail);
            }
        }
        return detailsBuilder.toString();
    }

    @Override
    public Drawable getIcon(Context context, List<TasksAddedChange> model) {
        return getTasksAddedIcon(context, model);
    }

    public Drawable getTasksAddedIcon(Context context, List<TasksAddedChange> model) {
        return context.getDrawable(R.drawable.wp_icon_general_task);
    }
}
