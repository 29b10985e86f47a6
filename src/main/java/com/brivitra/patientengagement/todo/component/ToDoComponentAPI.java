package com.brivitra.patientengagement.todo.component;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;

/**
 * A class that implements exposed functionality from the todo feature
 */

public class ToDoComponentAPI implements IToDoComponentAPI {
    /**
     * Returns a To-Do fragment that will display the user's To-Do tab for the given patient.
     * Supported deep links include tasks ID and instant parameters, which allow a screen to link directly to a specific to-do task for the given task and instant IDs.
     *
     * @param patientContext The patient's session information.
     * @param deepLinkedTaskId The task ID associated with the deep link or an empty string if there is none.
     * @param deepLinkedTaskInstant The task instant ID associated with the deep link or an empty string if there is none.
     * @return Fragment that displays the user's To-Do tab.
     */
    @Override
    public Fragment getToDoFragment(PatientContext patientContext, String deepLinkedTaskId, String deepLinkedTaskInstant) {
        return ToDoComponentHostFragment.createFragment(patientContext, deepLinkedTaskId, deepLinkedTaskInstant);
    }

    /**
     * Returns a To-Do fragment that will display the specified To-Do tab for the given patient.
     *
     * This method can display the unviewed changes view. To display the normal To-Do list, use {@link ToDoComponentAPI#getToDoFragment(PatientContext, String, String)}
     *
     * @param patientContext The patient's session information.
     * @param isUnviewedChangesView A value indicating whether to display the unviewed changes view for To Dos. False indicates the normal To-Do tab view.
     * @return Fragment that displays the To-Do tab.
     */
    @Override
    public Fragment getToDoFragment(PatientContext patientContext, boolean isUnviewedChangesView) {
        return ToDoComponentHostFragment.createFragment(patientContext, isUnviewedChangesView);
    }

    /**
     * Checks if the given patient has access to the To-Do tab.
     *
     * @param patientContext The patient's session information.
     * @return The access result for the patient context.
     */
    @Override
    public ComponentAccessResult hasAccessForToDo(@Nullable PatientContext patientContext) {
        // A missing context, patient or organization counts as not signed in. This check must come
        // first because the checks below call getOrganization() without a null check.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Any one of these four rights grants access. Evaluation stops at the first one that is
        // true.
        boolean hasRequiredSecurity = TodoDisplayHelper.canViewAssignedTasks(patientContext) ||
                TodoDisplayHelper.hasHealthReminderRight(patientContext) ||
                TodoDisplayHelper.hasAppointmentReviewRight(patientContext) ||
                TodoDisplayHelper.canViewUpcomingOrders(patientContext);

        // Security is checked before server support, so a patient without rights gets
        // MISSING_SECURITY even when the server also lacks the To-Do feature.
        if (!hasRequiredSecurity) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.TO_DO)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }
    /**
     * Sends a task status update and does not report success back to the caller. With a null
     * context or no patient, nothing is sent and no message is shown.
     */
    @Override
    public void updateTaskStatus(PatientContext patientContext, Context context, String taskId, String formattedInstant, int status, int educationPtStatus) {
        if(patientContext != null && patientContext.getPatient() != null) {
            // Both listeners are attached before run() is called, so the request starts with its
            // error handling already in place.
            ToDoServiceProvider.getService().putTaskStatus(patientContext, taskId, formattedInstant, status,educationPtStatus)
                    .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.DeleteTaskResponse>() {
                        // A successful response needs no handling here.
                        @Override
                        public void onWebServiceComplete(ServiceResponses.DeleteTaskResponse deleteTaskResponse) {/*not used by this component*/}
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            // When context is null, a failed update is dropped without any
                            // feedback to the user.
                            if(context != null){
                                ToastUtil.makeText(context, R.string.wp_todo_service_puttask_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }).run();
        }
    }
}
