package com.brivitra.patientengagement.todo.adapter;

import android.content.Intent;

import com.brivitra.patientengagement.todo.models.TodoConstants;

/**
 * Receives the result of a child host screen, e.g. the medication bucket screen.
 */
public interface ToDoHostListener {
    /**
     * sourceHost says which child screen produced the result; data carries what that screen
     * returns.
     */
    void onHostResult(TodoConstants.HostType sourceHost, TodoConstants.DialogResult result, Intent data);
}
