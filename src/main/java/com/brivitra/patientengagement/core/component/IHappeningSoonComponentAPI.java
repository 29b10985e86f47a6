/*
 * Gives a host the Happening Soon timeline fragment for an encounter, with an access check that
 * accepts a null encounter context.
 */
package com.brivitra.patientengagement.core.component;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

public interface IHappeningSoonComponentAPI extends IComponentAPI {

    Fragment getHappeningSoonTimelineWidgetteFragment(EncounterContext encounterContext);

    ComponentAccessResult hasAccessForHappeningSoon(@Nullable EncounterContext encounterContext);
}
