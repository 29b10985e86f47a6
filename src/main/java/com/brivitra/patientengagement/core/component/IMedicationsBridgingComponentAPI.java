package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public interface IMedicationsBridgingComponentAPI extends IComponentAPI {
    /**
     * Get a fragment to handle medications management
     * @param context
     * Context used to create the Medications Fragment
     */
    @NonNull
    Fragment getMedicationsFragment(Context context);
    /**
     * Takes no context, so through this API the answer cannot vary per patient.
     */
    boolean shouldDisableOutpatientMeds();
}
