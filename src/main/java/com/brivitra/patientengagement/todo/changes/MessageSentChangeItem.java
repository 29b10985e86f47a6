/*
 * Supplies the title, details and icon for a schedule-entry change. An enabled entry names a
 * recipient role and the schedule, while a disabled one uses a fixed title and no details. Each
 * overridden getter delegates to a public helper of its own.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ScheduleEntry;

/**
 * View for a MessageSent action.
 */

public class MessageSentChangeItem extends ChangeActionItem<ScheduleEntry> {
    public MessageSentChangeItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle(Context context, ScheduleEntry model) {
        return getMessageSentTitle(context, model);
    }

    /**
     * Enabled entries format the schedule's role description into the recipient title, using a
     * default recipient name when that description is blank. Disabled entries get a fixed title
     * with no role.
     */
    public String getMessageSentTitle(Context context, ScheduleEntry model) {
        String title;
        if (model.isEnabled()) {
            String roleDescription = model.getSchedule().getRoleDescription(context).toString();

            if (StringUtils.isNullOrWhiteSpace(roleDescription)) {
                roleDescription = context.getResources().getString(
                        R.string.wp_todo_change_message_sent_recipient_default_title);
            }
            title = context.getResources().getString(
                    R.string.wp_todo_change_message_sent_recipient_title, roleDescription);
        } else {
            title = context.getResources().getString(R.string.wp_todo_change_message_sent_title);
        }
        return title;
    }

    @Override
    public String getDetails(Context context, ScheduleEntry model) {
        return getMessageSentDetail(context, model);
    }

    /**
     * Returns null for disabled entries, which makes ChangeActionItem.bind hide the details line;
     * enabled entries name the schedule.
     */
    public String getMessageSentDetail(Context context, ScheduleEntry model) {
        String detail = null;
        if (model.isEnabled()) {
            detail = context.getResources().getString(R.string.wp_todo_change_message_sent_detail, model.getSchedule().getName());
        }
        return detail;
    }

    @Override
    public Drawable getIcon(Context context, ScheduleEntry model) {
        return getMessageSentIcon(context, model);
    }

    public Drawable getMessageSentIcon(Context context, ScheduleEntry model) {
        return context.getDrawable(R.drawable.wp_icon_message_sent);
    }


}
