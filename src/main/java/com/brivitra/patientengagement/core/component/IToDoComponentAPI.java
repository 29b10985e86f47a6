/*
 * To-do contract: a fragment listing tasks, optionally with completed ones, or one opened on a
 * single task by id and source, plus status updates and an access check.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IToDoComponentAPI extends IComponentAPI {
    Fragment getToDoFragment(PatientContext patientContext, boolean showCompleteItems);
    Fragment getToDoFragment(PatientContext patientContext, String taskId, String taskSource);

    void updateTaskStatus(PatientContext context, Context activityContext, String taskId, String taskSource, int oldStatus, int newStatus);
    ComponentAccessResult hasAccessForToDo(@Nullable PatientContext patientContext);
}
