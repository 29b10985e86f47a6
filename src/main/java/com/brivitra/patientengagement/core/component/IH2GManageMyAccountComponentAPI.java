/*
 * Lets a host get an Intent that starts the refresh of linked accounts from a given feature,
 * record which feature is checking status, launch a loading status request and ask whether
 * external data may load asynchronously.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {

    /**
     * The feature from which the refresh of linked (Happy Together) accounts is started.
     */
    enum CommunityUpdateContext {
        MANAGEMYACCOUNT,
        APPOINTMENTS,
        MEDICATION,
        TESTRESULT
    }

    Intent getCommunityRefreshActivityIntent(@Nullable PatientContext patientContext, @Nullable Context context,
                                             CommunityUpdateContext updateContext);

    void setFeatureIsCurrentlyCheckingStatus(String featureName);

    void launchCommunityLoadingStatusRequest(Context context);

    boolean canAsynLoadingExternalData();
}
