/*
 * Base for the typed changes a change record lists; the type stays UNKNOWN unless a subclass
 * passes one in.
 */
package com.brivitra.patientengagement.todo.models;

/**
 * One change within a change record, such as tasks added or a message sent.
 */
public abstract class Change {
    protected ChangeType type = ChangeType.UNKNOWN;

    public Change() {
    }

    public Change(ChangeType type) {
        this.type = type;
    }
}
