/*
 * Services one component exposes to the others: building a provider detail View, invalidating a
 * patient's alerts, locale queries used for formatting, and Intents for health advisory screens.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Locale;

/**
 * API between MyChartRef and any other components.
 */

public interface IMyChartRefComponentAPI extends IComponentAPI {
    /**
     * Every displayed provider detail and option is passed as a separate argument alongside the
     * Context.
     */
    View getProviderDetailedView(Context context, String providerId, String providerName, String providerSubHeader, String providerAddress, String providerPhoneNumber, boolean isProviderBookAllowed, boolean isProviderPCP, boolean allowDirectScheduling, boolean allowMessages, String providerPhotoURL, boolean isFavorite, String providerNpi, String providerEmailAddress);
    void invalidateAlertsForPatient(Context context);
    boolean isArabicLocale();
    Locale getFormatterLocale();

    Intent getHealthAdvisoryActivityIntent(@Nullable PatientContext patientContext, Context context, String advisoryId, String advisoryContextId, String advisoryTitle, String advisoryToolConfigId);
    /**
     * The only access check declared for health advisories; the schedule-appointment Intent below
     * has no check of its own here.
     */
    ComponentAccessResult hasAccessForHealthAdvisoryActivity(@Nullable PatientContext patientContext);

    Intent getHealthAdvisoryScheduleAppointmentActivityIntent(@Nullable PatientContext patientContext, Context context, String healthAdvisoryId, String linkedPatientAppointmentIdentifier);
}
