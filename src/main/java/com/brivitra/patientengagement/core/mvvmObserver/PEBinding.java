/*
 * Base for the binding kinds: keeps the observer only through a weak reference, so a binding never
 * keeps its observer alive.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

abstract class PEBinding {
    private WeakReference<Object> _weakObserver;

    <ObserverType> PEBinding(@NonNull ObserverType observer) {
        _weakObserver = new WeakReference<Object>(observer);
    }

    final boolean observerStillAllocated() { return _weakObserver != null && _weakObserver.get() != null; }
    /**
     * Matches by identity (==), not equals; a null argument or a collected observer never matches.
     */
    final boolean containsObserver(@Nullable Object observer) { return observer != null && _weakObserver != null && _weakObserver.get() == observer; }

    @Nullable
    final Object getObserver() {
        if (_weakObserver == null) {
            return null;
        }
        return _weakObserver.get();
    }
}
