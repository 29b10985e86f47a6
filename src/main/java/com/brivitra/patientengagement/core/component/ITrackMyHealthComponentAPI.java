/*
 * Gives a host an Intent that opens Track My Health for a patient, and an access check for it;
 * both accept a null patient context.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface ITrackMyHealthComponentAPI extends IComponentAPI {

    Intent getTrackMyHealthActivityIntent(@Nullable PatientContext patientContext, Context context);

    ComponentAccessResult hasAccessForTrackMyHealthActivity(@Nullable PatientContext patientContext);
}
