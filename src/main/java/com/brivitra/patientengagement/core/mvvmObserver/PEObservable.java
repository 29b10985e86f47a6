/*
 * Base for observables. It keeps one binding per observer and runs subclass actions only on
 * bindings whose observers are still allocated, pruning the rest first. Stores and removals are
 * reported to PEBindingManager.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.ListUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class PEObservable<BindingType extends PEBinding> {

    @Nullable
    private List<BindingType> _bindings = new ArrayList<>();

    public void removeObserver(@NonNull Object observer) {
        _bindings = ListUtil.filter(_bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean apply(BindingType obj) {
                return !obj.containsObserver(observer);
            }
        });

        PEBindingManager.notifyRemovedBinding(observer, this);
    }

    /**
     * A binding without an observer is not stored. The filter drops bindings with the same
     * observer or with none, so binding again replaces the earlier listener.
     */
    void storeBinding(@NonNull final BindingType binding) {
        final Object observer = binding.getObserver();

        if (observer == null) {
            return;
        }

        _bindings = ListUtil.filter(_bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean apply(BindingType obj) {
                Object obsObject = obj.getObserver();
                return obsObject != null && obsObject != observer;
            }
        });

        // The filter result may be null, so the list is recreated before adding.
        if (_bindings == null) {
            _bindings = new ArrayList<>();
        }

        _bindings.add(binding);

        PEBindingManager.notifyStoredBinding(observer, this);
    }

    void performActionOnEachBinding(@NonNull IAction<BindingType> action) {
        // Bindings whose observer is gone are pruned before any action runs, so they never get
        // callbacks.
        _bindings = ListUtil.filter(_bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean apply(BindingType obj) {
                return obj.observerStillAllocated();
            }
        });

        if (_bindings == null) {
            _bindings = new ArrayList<>();
        }

        for (BindingType binding : _bindings) {
            action.performAction(binding);
        }
    }

    interface IAction<BindingType> {
        void performAction(BindingType binding);
    }

}
