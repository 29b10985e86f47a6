/*
 * Maps the integer change codes of the to-do service to change kinds, with any unrecognized code
 * read as UNKNOWN.
 */
package com.brivitra.patientengagement.todo.models;

/**
 * The kind of a change to the patient's care plan.
 */
public enum ChangeType {
    UNKNOWN(0),
    TASKS_ADDED(1),
    MESSAGE_SENT(2);

    private final int value;

    ChangeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives UNKNOWN.
     */
    public static ChangeType fromInt(int value) {
        // Linear scan over the three constants: code 2 returns MESSAGE_SENT, while code 7 falls
        // through to the default.
        for (ChangeType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
