/*
 * Binds one observer to a no-argument event. The constructor wires a PEEventDelegated whose firing
 * calls the listener's onEvent with the observer, as long as it is still alive.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;

class PEEventBinding extends PEBinding {

    final PEEventDelegated _eventDelegate;

    <ObserverType> PEEventBinding(@NonNull ObserverType observer, @NonNull final IPEEventListener<ObserverType> callbacks) {
        super(observer);
        _eventDelegate = new PEEventDelegated();
        _eventDelegate.delegate(observer, new PEEventDelegated.IPEDelegatedCallback<ObserverType>() {
            @Override
            public void onCallback(@NonNull ObserverType object) {
                callbacks.onEvent(object);
            }
        });
    }
}
