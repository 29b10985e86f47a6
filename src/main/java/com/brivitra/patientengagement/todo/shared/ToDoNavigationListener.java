package com.brivitra.patientengagement.todo.shared;

/**
 * Receives the tab the user picks in the to-do bottom navigation.
 */
public interface ToDoNavigationListener {
    /**
     * @param tabId The id of the picked tab, as given in its TabItem.
     */
    void onTabSelected(int tabId);
}
