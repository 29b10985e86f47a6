/*
 * Gives a host an Intent for the detail of one test result, named by its id, name and external id
 * within an organization, and an access check for it.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface ITestResultDetailComponentAPI extends IComponentAPI {

    Intent getTestResultDetailIntent(@Nullable PatientContext patientContext, Context context, String testResultId,
                                     String testResultName, IOrganizationInfo organizationInfo,
                                     String testResultExternalId);

    /**
     * Access depends on both the patient and the organization, and either may be null.
     */
    ComponentAccessResult hasAccessToTestResultDetails(@Nullable PatientContext patientContext,
                                                       @Nullable IOrganizationInfo organizationInfo);
}
