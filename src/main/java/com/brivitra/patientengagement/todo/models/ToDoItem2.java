package com.brivitra.patientengagement.todo.models;

/**
 * Any item that can be shown as a row of the to-do list.
 */
public interface ToDoItem2 {
    /**
     * Whether this row stands for the same task as the other item, so that a refreshed list can
     * keep the row in place.
     */
    boolean isSameTask(ToDoItem2 other);
}
