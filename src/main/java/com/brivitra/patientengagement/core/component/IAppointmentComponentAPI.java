/*
 * Contract an appointments component offers other components: it pairs Intent getters with
 * hasAccess checks returning a ComponentAccessResult, covering future appointments, care-team web
 * scheduling and check-in, most of them for a possibly null PatientContext.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IAppointmentComponentAPI extends IComponentAPI {

    Intent getFutureAppointmentActivityIntent(@Nullable PatientContext patientContext, Context context, String udn, String departmentId);
    ComponentAccessResult hasAccessForFutureAppointmentActivity(@Nullable PatientContext patientContext);

    Intent getCareTeamSchedulingIntent(Context context, IAppointmentProvider appointmentProvider);
    ComponentAccessResult hasAccessForWebScheduling();

    Intent getEcheckinActivityIntent(@Nullable PatientContext patientContext, Context context, String appointmentCsn);
    ComponentAccessResult hasAccessForEcheckinActivity(@Nullable PatientContext patientContext);

    /**
     * Supplies the provider used by getCareTeamSchedulingIntent: its id, whether direct scheduling
     * is allowed, and its organization.
     */
    interface IAppointmentProvider {
        String getId();

        boolean canDirectSchedule();

        PEOrganizationInfo getPEOrganization();
    }
}
