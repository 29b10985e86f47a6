/*
 * Callback that receives the provider the user selected.
 */
package com.brivitra.patientengagement.happeningsoon.listener;

import com.brivitra.patientengagement.happeningsoon.model.EventProvider;

public interface ProviderSelectionListener {

    void onProviderSelected(EventProvider provider);

}
