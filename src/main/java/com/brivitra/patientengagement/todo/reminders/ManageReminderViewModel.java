/*
 * Holds one saved flag for the reminder host, kept across configuration changes by the ViewModel
 * store.
 */
package com.brivitra.patientengagement.todo.reminders;

import androidx.lifecycle.ViewModel;

public class ManageReminderViewModel extends ViewModel {
    private boolean saved = false;

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isSaved() {
        return saved;
    }
}
