package com.brivitra.patientengagement.todo.adapter;

import com.brivitra.patientengagement.todo.models.ToDoItem2;

/**
 * Item displayed in the tasks list that provides a link to additional screens.
 * For example, link to Future Tasks or Overdue Tasks
 */
public class LinkItem implements ToDoItem2 {
  public enum LinkType { TODAY_TO_OVERDUE, TODAY_TO_FUTURE }
  private LinkType type;

  public LinkItem(LinkType type) {
    this.type = type;
  }

  public LinkType getType() {
    return type;
  }

  @Override
  public boolean isSameTask(ToDoItem2 otherItem) {
    // Any LinkItem matches any other, whatever its type. TODAY_TO_OVERDUE and TODAY_TO_FUTURE
    // links count as the same task.
    return otherItem instanceof LinkItem;
  }
}
