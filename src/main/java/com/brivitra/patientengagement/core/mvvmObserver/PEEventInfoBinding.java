/*
 * Binds one observer to an event that carries an optional info object. A PEDelegated typed on that
 * info passes it straight to the listener's onEvent and skips the call once the observer is
 * collected.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class PEEventInfoBinding<EventInfo> extends PEBinding {

    final PEDelegated<EventInfo> _eventDelegate;

    @SuppressWarnings("unchecked")
    <ObserverType> PEEventInfoBinding(@NonNull final ObserverType observer, @NonNull final IPEEventInfoListener<ObserverType, EventInfo> callbacks) {
        super(observer);
        _eventDelegate = new PEDelegated<>();
        _eventDelegate.delegate(observer, new PEDelegated.IPEDelegatedCallback<ObserverType, EventInfo>() {
            @Override
            public void onCallback(@NonNull ObserverType object, @Nullable EventInfo eventInfo) {
                callbacks.onEvent(object, eventInfo);
            }
        });
    }
}
