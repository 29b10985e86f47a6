/*
 * Gives a host the Share Everywhere fragment for a patient, with an access check; both calls
 * accept a null patient context.
 */
package com.brivitra.patientengagement.core.component;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IShareEverywhereComponentAPI extends IComponentAPI {

    Fragment getShareEverywhereFragment(@Nullable PatientContext patientContext);

    ComponentAccessResult hasAccessForShareEverywhere(@Nullable PatientContext patientContext);
}
