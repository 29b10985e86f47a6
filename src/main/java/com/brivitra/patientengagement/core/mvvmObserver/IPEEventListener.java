package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;

/**
 * Implement this interface to observe an event that happened.  This interface can be used with {@link PEEventObservable}
 *
 * @param <ParentType> Parent class whose events fire
 */
public interface IPEEventListener<ParentType> {
    /**
     * Called on each fire while the observer is still reachable.
     */
    void onEvent(@NonNull ParentType parentObject);
}
