package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds one value and fires every binding on each setValue, even when the new value equals the old
 * one.
 */
public final class PEChangeObservable<Value> extends PEObservable<PEChangeBinding<Value>> {

    @Nullable
    private Value _value;

    /**
     * Create a new change observable; the value can be any nullable object
     *
     * @param initialObj initial value
     */
    public PEChangeObservable(@Nullable Value initialObj) {
        _value = initialObj;
    }

    /**
     * @return value for the change observer, can be null
     */
    @Nullable
    public Value getValue() {
        return _value;
    }

    /**
     * Change the current value and tell observers of the changes.
     *
     * @param newValue new value
     */
    public void setValue(@Nullable final Value newValue) {
        final Value oldValue = _value;
        // The value is stored before observers run, so getValue inside a callback already returns
        // the new value.
        _value = newValue;
        this.performActionOnEachBinding(new IAction<PEChangeBinding<Value>>() {
            @Override
            public void performAction(@NonNull PEChangeBinding<Value> binding) {
                // Reads the field at call time: if a callback calls setValue again, later bindings
                // in this pass get that newer value with the original oldValue.
                binding._changeDelegate.fire(new PEChangeBinding.PEChangeOutputs<>(oldValue, _value));
            }
        });
    }

    /**
     * Bind to a observer with a given set of callbacks.  The callback
     * {@link IPEChangeEventListener#onChange(Object, Object, Object)}.
     * Will be immediately invoked, with the underlying old value set to null
     *
     * @param observer object on which to invoke the onChange callback
     * @param callbacks object wrapping the onChange callback
     * @param <ObserverType> observer
     */
    public final <ObserverType> void bindAndFire(@NonNull final ObserverType observer, @NonNull IPEChangeEventListener<ObserverType, Value> callbacks) {
        PEChangeBinding<Value> binding = new PEChangeBinding<>(observer, callbacks);
        this.storeBinding(binding);
        // Only this new binding fires here; other observers are not told about the current value.
        binding._changeDelegate.fire(new PEChangeBinding.PEChangeOutputs<>(null, _value));
    }

    /**
     * Bind to a observer with a given set of callbacks.  The callback
     * {@link IPEChangeEventListener#onChange(Object, Object, Object)}.
     * will be invoked every time {@link PEChangeObservable#setValue(Object)} is called.
     *
     * @param observer object on which to invoke the onChange callback
     * @param callbacks object wrapping the onChange callback
     * @param <ObserverType> observer
     */
    public final <ObserverType> void bind(@NonNull final ObserverType observer, @NonNull final IPEChangeEventListener<ObserverType, Value> callbacks) {
        this.storeBinding(new PEChangeBinding<>(observer, callbacks));
    }
}
