/*
 * Gives a host an Intent that opens one assigned questionnaire, named by its id, name and url, and
 * an access check for it.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IQuestionnairesComponentAPI extends IComponentAPI {

    /**
     * The Context is required even when the patient context is null.
     */
    Intent getPatientAssignedQuestionnaireActivityIntent(@Nullable PatientContext patientContext, Context context,
                                                         String questionnaireId, String questionnaireName,
                                                         String questionnaireUrl);

    ComponentAccessResult hasAccessForQuestionnaireActivity(@Nullable PatientContext patientContext);
}
