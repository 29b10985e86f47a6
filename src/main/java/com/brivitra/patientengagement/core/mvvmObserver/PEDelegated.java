/*
 * Stores one callback per instance and invokes it with an outputs value when fired. It holds the
 * observer only weakly, so a pending callback never keeps the observer alive.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

final class PEDelegated<Outputs> {
    private IPEDelegatedCallbackInternal<Outputs> _callback;

    private interface IPEDelegatedCallbackInternal<Outputs> {
        void fire(@Nullable Outputs outputs);
    }

    interface IPEDelegatedCallback<ObserverType, Outputs> {
        void onCallback(@NonNull ObserverType observer, @Nullable Outputs outputs);
    }

    @SuppressWarnings("unchecked")
    <ObserverType> void delegate(@NonNull final ObserverType observer, @NonNull final IPEDelegatedCallback<ObserverType, Outputs> callback) {
        // The cast below is safe because only objects of type ObserverType are passed as observer
        final WeakReference weakObserver = new WeakReference<>(observer);
        // Each call replaces the previous callback, so one PEDelegated serves a single observer;
        // delegate must run before fire.
        _callback = new IPEDelegatedCallbackInternal<Outputs>() {
            @Override
            public void fire(@Nullable Outputs outputs) {
                //noinspection unchecked
                final ObserverType obj = (ObserverType) weakObserver.get();
                // Once the observer has been collected, firing does nothing and the outputs are
                // dropped.
                if (obj != null) {
                    callback.onCallback(obj, outputs);
                }
            }
        };
    }

    void fire(@Nullable Outputs outputs) {
        _callback.fire(outputs);
    }

}
