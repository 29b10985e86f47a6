/*
 * Lets other components open the education web view: hasAccessForEducationActivity reports access
 * for a possibly null patient, and getEducationActivityIntent builds the launching Intent.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IEducationWebViewComponentAPI extends IComponentAPI {
    Intent getEducationActivityIntent(@Nullable PatientContext patientContext, Context context, String toolId, String preferredLanguage, String title, String uniqueId);

    ComponentAccessResult hasAccessForEducationActivity(@Nullable PatientContext patientContext);
}
