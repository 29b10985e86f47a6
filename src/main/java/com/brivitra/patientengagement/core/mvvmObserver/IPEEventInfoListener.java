package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implement this interface to observe an event that happened.  You can observe an event by invoking {@link PEEventInfoObservable#bind} and passing it the implementation of this interface.
 *
 * @param <ParentType> Parent class whose events fire
 * @param <EventInfo> Class with information to send with the fired event
 */
public interface IPEEventInfoListener<ParentType, EventInfo> {
    /**
     * eventInfo is passed exactly as given to PEEventInfoObservable.fire, null included, and is
     * the same for every bound observer.
     */
    void onEvent(@NonNull ParentType parentObject, @Nullable EventInfo eventInfo);
}
