/*
 * Renders one row in the task list that links to another task screen, either overdue or future
 * tasks. Both counts are fixed when the holder is built, and bind hides the row when the count for
 * its link type is zero. Otherwise bind sets an uppercased title and an icon, both tinted with the
 * header color for the current time of day. A tap on the row passes the holder's adapter position
 * to the shared cell listener.
 */
package com.brivitra.patientengagement.todo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.CompanionTheme;
import com.brivitra.patientengagement.todo.models.BindOptions;

/**
 * Helper class for holding the UI for a #LinkType item
 */
public class LinkViewHolder extends BucketViewHolder<LinkItem> implements View.OnClickListener {
  private TodoCellViewHolder.TodoCellListener listener;
  private View linkView;
  private TextView titleView;
  private ImageView iconView;
  /**
   * The adapter supplies both counts when it creates the holder; bind uses them to decide
   * visibility, and the overdue count also appears in the title.
   */
  private int futureCount;
  private int overdueCount;

  LinkViewHolder(View itemView, TodoCellViewHolder.TodoCellListener listener, int overdueCount, int futureCount) {
    super(itemView);
    this.listener = listener;
    this.futureCount = futureCount;
    this.overdueCount = overdueCount;
    linkView = itemView;
    // The whole row is the click target, and this holder handles the click itself in onClick.
    linkView.setOnClickListener(this);

    titleView = linkView.findViewById(R.id.linkTitle);
    iconView = linkView.findViewById(R.id.linkImage);
  }

  @Override
  public void bind(LinkItem item, BindOptions options) {
    // Example: a TODAY_TO_FUTURE link with futureCount 0 is set to GONE and returns before any
    // text is set, while a futureCount of 3 goes on to the switch.
    if ((item.getType() == LinkItem.LinkType.TODAY_TO_FUTURE && futureCount == 0) ||
          (item.getType() == LinkItem.LinkType.TODAY_TO_OVERDUE && overdueCount == 0)) {
      linkView.setVisibility(View.GONE);
      return;
    }

    String linkTitle = "";
    Drawable imageDrawable = null;

    // Setup the screen
    switch (item.getType()) {
      case TODAY_TO_OVERDUE:
        String overduetasksStr;
        if (overdueCount == 0) {
          overduetasksStr = itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link);
        } else {
          // The count is passed to the localized format string as text, so 4 becomes "4" in the
          // title.
          overduetasksStr =
              itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link_with_actionable_tasks, Integer.toString(overdueCount));
        }
        // The overdue title is uppercased with the app's formatter locale.
        linkTitle = overduetasksStr.toUpperCase(LocaleUtil.getFormatterLocale());
        imageDrawable = itemView.getContext().getDrawable(R.drawable.overdue_task_icon);
        break;
      case TODAY_TO_FUTURE:
        String futuretasksStr = itemView.getContext().getString(R.string.wp_todo_future_task_list_link);
        linkTitle = futuretasksStr.toUpperCase();
        imageDrawable = itemView.getContext().getDrawable(R.drawable.future_task_icon);
    }
    titleView.setText(linkTitle);
    titleView.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
    // imageDrawable is still null only when neither case ran, and then the icon is hidden.
    if (imageDrawable != null) {
      iconView.setVisibility(View.VISIBLE);
      UiUtil.colorifyDrawable(imageDrawable, CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
      iconView.setImageDrawable(imageDrawable);
    } else {
      iconView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    // getAdapterPosition is negative (NO_POSITION) when the holder is no longer tied to a
    // position, for example while it is being removed; such taps are ignored.
    int position = super.getAdapterPosition();
    if (position < 0) { return; }
    listener.onCellClick(position);
  }
}
