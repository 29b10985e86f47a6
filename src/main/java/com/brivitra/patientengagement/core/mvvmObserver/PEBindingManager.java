/*
 * Keeps a lazily created process-wide map from each observer, held weakly, to the observables it
 * is bound to, also held weakly, so that all of an observer's bindings can be removed in one call.
 * notifyStoredBinding adds an observable under its observer after purging entries whose references
 * were collected; notifyRemovedBinding drops one observable from an observer's list;
 * removeBindingsFromObserver asks each live observable to drop the observer, then deletes its
 * entry and discards the singleton when no live pair remains. Keys are WeakReference objects,
 * which compare by identity, so lookups scan entries and compare referents with ==.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.MapUtil;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton class for managing bindings complexly and manually.
 */
public final class PEBindingManager {

    /**
     * Maps each observer's weak reference to the weak references of its observables. It is null
     * until notifyStoredBinding first creates it, and the result of each MapUtil call is assigned
     * back here.
     */
    private HashMap<WeakReference<Object>, List<WeakReference<PEObservable>>> bindingInfo;

    private PEBindingManager() {

    }

    /**
     * Created on first use and set back to null by removeBindingsFromObserver once nothing live is
     * stored, so a later call starts with a new manager whose map is null.
     */
    @NonNull
    private static PEBindingManager getInstance() {
        if (instance == null) {
            instance = new PEBindingManager();
        }
        return instance;
    }
    private static PEBindingManager instance;

    /**
     * Remove all the observers for a given object
     * @param object object to stop observing from
     */
    public static void removeBindingsFromObserver(@NonNull final Object object) {
        final PEBindingManager manager = PEBindingManager.getInstance();
        final List<WeakReference<PEObservable>> observables = manager.getObservablesForObserver(object);
        // Null when no entry for this observer is found; the method then returns without touching
        // the map or the singleton.
        if (observables == null) {
            return;
        }

        // Remove the observer from each of its observables
        for (WeakReference<PEObservable> observable : observables) {
            if (observable != null && observable.get() != null) {
                observable.get().removeObserver(object);
            }
        }

        // Filter the bindings map by the observer
        manager.bindingInfo = MapUtil.filter(manager.bindingInfo, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean apply(@Nullable WeakReference<Object> key, @NonNull List<WeakReference<PEObservable>> input) {
                Object keyObj = null;
                if (key != null) {
                    keyObj = key.get();
                }
                // Drops the entry matched by identity; an entry whose observer was collected never matches.
                return !(keyObj != null && keyObj == object);
            }
        });

        // Drops the singleton when no entry has both a live observer and at least one live
        // observable; getInstance recreates it on the next call.
        if (!manager.isStoringBindings()) {
            instance = null;
        }
    }

    /**
     * Remove a binding that no longer exists from the stored binding information
     *
     * @param object observer
     * @param observable observable
     */
    static void notifyRemovedBinding(@NonNull final Object object, @NonNull final PEObservable observable) {
        // Leaves every entry in place and only filters the matching observer's list, so an
        // observer can remain with an empty list until purgeEmptyBindings or isStoringBindings
        // treats it as empty.
        PEBindingManager manager = getInstance();

        manager.bindingInfo = MapUtil.transform(manager.bindingInfo, new MapUtil.ITransformPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>> transform(@Nullable WeakReference<Object> originalKey, @NonNull List<WeakReference<PEObservable>> originalValue) {
                // Matches the observer by identity. For that observer, the list keeps every
                // reference not pointing at this observable, including collected ones. Other keys
                // pass through unchanged.
                if (originalKey != null && originalKey.get() != null && originalKey.get() == object) {
                    List<WeakReference<PEObservable>> newValue = ListUtil.filter(originalValue, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
                        @Override
                        public boolean apply(@Nullable WeakReference<PEObservable> input) {
                            return !(input != null && input.get() != null && input.get() == observable);
                        }
                    });

                    return new AbstractMap.SimpleEntry<>(originalKey, newValue);
                }
                return new AbstractMap.SimpleEntry<>(originalKey, originalValue);
            }
        });
    }

    /**
     * Notify PEBindingManager when a new binding has been created so that it may be stored.
     * @param object observer
     * @param observable observable
     */
    static void notifyStoredBinding(@NonNull final Object object, @NonNull final PEObservable observable) {
        // Clean up old releaseable items from map
        final PEBindingManager manager = PEBindingManager.getInstance();
        // Purging first stops the map from growing with entries whose observer or observables were
        // collected. It runs before the null check below, so it may be handed a null map.
        manager.purgeEmptyBindings();

        // Recreate map if it was deleted
        if (manager.bindingInfo == null) {
            // Needed on first use and after removeBindingsFromObserver discarded the singleton,
            // since a new manager starts with no map.
            manager.bindingInfo = new HashMap<>();
        }

        // Get the list of observables for the object
        List<WeakReference<PEObservable>> observables = manager.getObservablesForObserver(object);
        // A newly created list is not in the map yet; it is stored there below.
        if (observables == null) {
            observables = new ArrayList<>();
        }
        // Adds the observable only if the list lacks a live reference to that same object.
        // Example: with list [A], binding A again adds nothing, while binding B gives [A, B].
        if (!ListUtil.containsWhere(observables, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
            @Override
            public boolean apply(@Nullable WeakReference<PEObservable> input) {
                PEObservable inputObs = null;
                if (input != null) {
                    inputObs = input.get();
                }
                return inputObs != null && inputObs == observable;
            }
        })) {
            observables.add(new WeakReference<>(observable));
        }

        // The key is found by scanning with an identity comparison, because a new WeakReference to
        // the same observer would never equal the stored key.
        if (MapUtil.containsKeyWhere(manager.bindingInfo, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean apply(@Nullable WeakReference<Object> input, @NonNull List<WeakReference<PEObservable>> inputValue) {
                Object inputObj = null;
                if (input != null) {
                    inputObj = input.get();
                }
                return inputObj != null && inputObj == object;
            }
        })) {
            // replaceWhere receives a fresh weak key together with the updated list for the entry
            // whose observer matches by identity.
            manager.bindingInfo = MapUtil.replaceWhere(manager.bindingInfo, new WeakReference<Object>(object), observables, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
                @Override
                public boolean apply(@Nullable WeakReference<Object> input, @NonNull List<WeakReference<PEObservable>> inputValue) {
                    Object inputObj = null;
                    if (input != null) {
                        inputObj = input.get();
                    }
                    return inputObj != null && inputObj == object;
                }
            });
        } else {
            // No entry for this observer yet, so it is stored under a new weak key.
            manager.bindingInfo.put(new WeakReference<>(object), observables);
        }
    }

    /**
     * Returns null for a pair whose observer is collected or whose observables are all collected.
     * Any other pair keeps its key with only its live observable references.
     */
    private void purgeEmptyBindings() {
        bindingInfo = MapUtil.transform(bindingInfo, new MapUtil.ITransformPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>> transform(@Nullable WeakReference<Object> originalKey, @NonNull List<WeakReference<PEObservable>> originalValue) {
                if (isBindingPairEmpty(originalKey, originalValue)) {
                    return null;
                }

                List<WeakReference<PEObservable>> newValue = ListUtil.filter(originalValue, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
                    @Override
                    public boolean apply(@Nullable WeakReference<PEObservable> input) {
                        return (input != null && input.get() != null);
                    }
                });
                return new AbstractMap.SimpleEntry<>(originalKey, newValue);
            }
        });

    }

    /**
     * True as soon as one entry has a live observer and a live observable; an empty map gives
     * false.
     */
    private boolean isStoringBindings() {
        for (Map.Entry<WeakReference<Object>, List<WeakReference<PEObservable>>> entry : bindingInfo.entrySet()) {
            if (!isBindingInfoEntryEmpty(entry)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBindingInfoEntryEmpty(@NonNull Map.Entry<WeakReference<Object>, List<WeakReference<PEObservable>>>  entry) {
        return isBindingPairEmpty(entry.getKey(), entry.getValue());
    }

    /**
     * Empty means the key or its observer is gone, or no reference in the list still points at a
     * live observable; an empty list counts as empty.
     */
    private boolean isBindingPairEmpty(@Nullable WeakReference<Object> key, @NonNull List<WeakReference<PEObservable>> value) {
        if (key == null || key.get() == null) {
            return true;
        }

        for (WeakReference<PEObservable> ref : value) {
            if (ref != null && ref.get() != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the list of the first entry whose observer is this object by identity, or null for a
     * null object or when no entry matches.
     */
    @Nullable
    private List<WeakReference<PEObservable>> getObservablesForObserver(@Nullable final Object object) {
        if (object == null) { return null; }
        return MapUtil.getFirstValueWhere(bindingInfo, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean apply(@Nullable WeakReference<Object> key, @NonNull List<WeakReference<PEObservable>> observableList) {
                return (key != null && key.get() != null && key.get() == object);
            }
        });
    }
}
