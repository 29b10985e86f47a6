/*
 * Broadcasts a plain event. bind stores a PEEventBinding through the base class, and fire runs
 * each stored binding's delegate, which calls back only live observers.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;

public final class PEEventObservable extends PEObservable<PEEventBinding> {

    public <ObserverType> void bind(@NonNull final ObserverType observer, @NonNull IPEEventListener<ObserverType> callbacks) {
        this.storeBinding(new PEEventBinding(observer, callbacks));
    }

    public void fire() {
        this.performActionOnEachBinding(new IAction<PEEventBinding>() {
            @Override
            public void performAction(@NonNull PEEventBinding binding) {
                binding._eventDelegate.fire();
            }
        });
    }

}
