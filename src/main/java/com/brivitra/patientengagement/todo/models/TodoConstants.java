/*
 * Groups the enums the to-do screens share: ItemType pairs each kind of item with a fixed integer
 * code, while HostType and DialogResult carry no values of their own.
 */
package com.brivitra.patientengagement.todo.models;

/**
 * Constants shared by the to-do screens: the kinds of items requested from the server, the child
 * host screens that report results, and the results they report.
 */
public class TodoConstants {

    /**
     * Kinds of to-do items, sent to the server by their integer value.
     */
    public enum ItemType {
        APPOINTMENT(1),
        HEALTHADVISORY(2),
        UPCOMINGORDERS(3),
        TASKS(4);

        private final int value;

        ItemType(int value) {
            this.value = value;
        }

        /**
         * Returns the fixed code, e.g. 3 for UPCOMINGORDERS; unlike ordinal(), it does not change
         * if the constants are reordered.
         */
        public int getIntegerValue() {
            return value;
        }
    }

    /**
     * The child host screen that reports a result to its parent.
     */
    public enum HostType {
        MEDS_BUCKET_TASK_HOST,
        MANAGE_REMINDER_HOST,
        MANAGE_REMINDER_SCHEDULE_HOST,
        PATIENT_CREATED_TASK
    }

    /**
     * How a child host screen was left: with changes saved (OK) or without (CANCEL).
     */
    public enum DialogResult {
        OK,
        CANCEL
    }
}
