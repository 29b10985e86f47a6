package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implement this interface to observe changes in a value.  You can observe a value by invoking {@link PEChangeObservable#bind} or {@link PEChangeObservable#bindAndFire} and passing it the implementation of this interface.
 *
 * @param <ParentType> Parent class whose fields change
 * @param <ValueType> Class of value that changes
 */
public interface IPEChangeEventListener<ParentType, ValueType> {
    /**
     * Either value can be null: bindAndFire passes null as oldValue, and setValue accepts null as
     * a new value.
     */
    void onChange(@NonNull ParentType parentObject, @Nullable ValueType oldValue, @Nullable ValueType newValue);
}
