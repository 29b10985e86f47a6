/*
 * Binds one observer to value-change callbacks. The constructor wires a PEDelegated that, when
 * fired with a PEChangeOutputs pair, calls the listener's onChange with the observer, the old
 * value and the new value.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class PEChangeBinding<Value> extends PEBinding {

    PEDelegated<PEChangeOutputs<Value>> _changeDelegate;

    /**
     * Carries the old and new values through the single argument that PEDelegated.fire accepts.
     */
    static class PEChangeOutputs<OutputValue> {
        @Nullable OutputValue _oldValue;
        @Nullable OutputValue _newValue;
        PEChangeOutputs(@Nullable OutputValue oldValue, @Nullable OutputValue newValue) {
            _oldValue = oldValue;
            _newValue = newValue;
        }
    }

    <ObserverType> PEChangeBinding(@NonNull ObserverType observer, @NonNull final IPEChangeEventListener<ObserverType, Value> callbacks) {
        super(observer);
        _changeDelegate = new PEDelegated<>();
        _changeDelegate.delegate(observer, new PEDelegated.IPEDelegatedCallback<ObserverType, PEChangeOutputs<Value>>() {
            @Override
            public void onCallback(@NonNull ObserverType observer, @Nullable PEChangeOutputs<Value> outputs) {
                // A null outputs object is reported as a change from null to null rather than
                // skipped.
                if (outputs == null) {
                    callbacks.onChange(observer, null, null);
                } else {
                    callbacks.onChange(observer, outputs._oldValue, outputs._newValue);
                }
            }
            });
    }
}
