/*
 * Works like PEDelegated but carries no outputs value. It keeps one callback and a weak reference
 * to its observer, and on fire it calls back only while the observer exists.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

final class PEEventDelegated {
    private IPEDelegatedCallbackInternal _callback;

    private interface IPEDelegatedCallbackInternal {
        void fire();
    }

    interface IPEDelegatedCallback<ObserverType> {
        void onCallback(@NonNull ObserverType observer);
    }

    @SuppressWarnings("unchecked")
    <ObserverType> void delegate(@NonNull final ObserverType observer, @NonNull final IPEDelegatedCallback<ObserverType> callback) {
        // The cast below is safe because only objects of type ObserverType are passed as observer
        final WeakReference weakObserver = new WeakReference<>(observer);
        // A later delegate call overwrites this callback; fire requires delegate to have run
        // first.
        _callback = new IPEDelegatedCallbackInternal() {
            @Override
            public void fire() {
                //noinspection unchecked
                final ObserverType obj = (ObserverType) weakObserver.get();
                // A collected observer turns fire into a no-op.
                if (obj != null) {
                    callback.onCallback(obj);
                }
            }
        };
    }

    void fire() {
        _callback.fire();
    }
}
