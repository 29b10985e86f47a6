/*
 * Broadcasts an info object to bound observers. bind stores a PEEventInfoBinding through the base
 * class, and fire hands the same info, possibly null, to each binding's delegate.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PEEventInfoObservable<EventInfo> extends PEObservable<PEEventInfoBinding<EventInfo>> {

    public <ObserverType> void bind(@NonNull final ObserverType observer, @NonNull final IPEEventInfoListener<ObserverType, EventInfo> callbacks) {
        this.storeBinding(new PEEventInfoBinding<>(observer, callbacks));
    }

    public void fire(@Nullable final EventInfo eventInfo) {
        this.performActionOnEachBinding(new IAction<PEEventInfoBinding<EventInfo>>() {
            @Override
            public void performAction(@NonNull PEEventInfoBinding<EventInfo> binding) {
                // Bindings whose observer was collected receive the info but make no call.
                binding._eventDelegate.fire(eventInfo);
            }
        });
    }

}
