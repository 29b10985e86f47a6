/*
 * Callback that a screen implements to learn that the user picked a task event, and in which
 * encounter context.
 */
package com.brivitra.patientengagement.happeningsoon.listener;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.model.Task;

public interface EventDetailsListener {

    void onEventDetailsSelected(Task event, EncounterContext context);

}
