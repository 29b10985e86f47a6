/*
 * Binds one observer to list mutations through four PEDelegated instances, one each for a
 * whole-list change, an insertion, a deletion and a replacement. Each delegate is fired with its
 * own outputs holder carrying the old list, the new list and the affected PEIndexRange values, and
 * forwards them to the matching IPEListEventListener method. All four hold the same observer
 * weakly, so none of them calls back after the observer is collected.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

final class PEListBinding<Element> extends PEBinding {

    /**
     * Fired for a whole-list change, where the old list may be null but the new list may not.
     */
    @NonNull final PEDelegated<PEChangeOutputs<Element>> _changeDelegate;
    @NonNull final PEDelegated<PEInsertOutputs<Element>> _insertDelegate;
    @NonNull final PEDelegated<PEDeleteOutputs<Element>> _deleteDelegate;
    @NonNull final PEDelegated<PEReplaceOutputs<Element>> _replaceDelegate;

    /**
     * Each outputs holder bundles several arguments into the single value that PEDelegated.fire
     * accepts; only the whole-change holder allows a null old list.
     */
    static class PEChangeOutputs<Element> {
        @Nullable List<Element> _oldList;
        @NonNull List<Element> _newList;
        PEChangeOutputs(@Nullable List<Element> oldObj, @NonNull List<Element> newObj) {
            _oldList = oldObj;
            _newList = newObj;
        }
    }

    static class PEInsertOutputs<Element> {
        @NonNull List<Element> _oldList;
        @NonNull List<Element> _newList;
        @NonNull PEIndexRange _insertedRows;
        PEInsertOutputs(@NonNull List<Element> oldList, @NonNull List<Element> newList, @NonNull PEIndexRange insertedRows) {
            _oldList = oldList;
            _newList = newList;
            _insertedRows = insertedRows;
        }
    }

    static class PEDeleteOutputs<Element> {
        @NonNull List<Element> _oldList;
        @NonNull List<Element> _newList;
        @NonNull PEIndexRange _deletedRows;
        PEDeleteOutputs(@NonNull List<Element> oldList, @NonNull List<Element> newList, @NonNull PEIndexRange deletedRows) {
            _oldList = oldList;
            _newList = newList;
            _deletedRows = deletedRows;
        }
    }

    static class PEReplaceOutputs<Element> {
        @NonNull List<Element> _oldList;
        @NonNull List<Element> _newList;
        @NonNull PEIndexRange _insertedRows;
        @NonNull PEIndexRange _deletedRows;
        /**
         * Takes deleted rows before inserted rows, matching onReplace's parameter order, while the
         * fields are assigned in the opposite order; callers must pass the ranges in constructor
         * order.
         */
        PEReplaceOutputs(@NonNull List<Element> oldList, @NonNull List<Element> newList, @NonNull PEIndexRange deletedRows, @NonNull PEIndexRange insertedRows) {
            _oldList = oldList;
            _newList = newList;
            _insertedRows = insertedRows;
            _deletedRows = deletedRows;
        }
    }

    <ObserverType> PEListBinding(@NonNull final ObserverType observer, @NonNull final IPEListEventListener<ObserverType, Element> callbacks) {
        super(observer);
        _changeDelegate = new PEDelegated<>();
        // Every callback reads fields of its outputs object without a null check, so each fire
        // must pass a non-null holder.
        _changeDelegate.delegate(observer, new PEDelegated.IPEDelegatedCallback<ObserverType, PEChangeOutputs<Element>>() {
            @Override
            public void onCallback(@NonNull ObserverType o, @Nullable PEChangeOutputs<Element> listOutputs) {
                callbacks.onChange(o, listOutputs._oldList, listOutputs._newList);
            }
        });
        _insertDelegate = new PEDelegated<>();
        // An insertion reports both lists plus the range of inserted rows.
        _insertDelegate.delegate(observer, new PEDelegated.IPEDelegatedCallback<ObserverType, PEInsertOutputs<Element>>() {
            @Override
            public void onCallback(@NonNull ObserverType o, @Nullable PEInsertOutputs<Element> listOutputs) {
                callbacks.onInsert(o, listOutputs._oldList, listOutputs._newList, listOutputs._insertedRows);
            }
        });
        _deleteDelegate = new PEDelegated<>();
        // A deletion reports both lists plus the range of deleted rows.
        _deleteDelegate.delegate(observer, new PEDelegated.IPEDelegatedCallback<ObserverType, PEDeleteOutputs<Element>>() {
            @Override
            public void onCallback(@NonNull ObserverType o, @Nullable PEDeleteOutputs<Element> listOutputs) {
                callbacks.onDelete(o, listOutputs._oldList, listOutputs._newList, listOutputs._deletedRows);
            }
        });
        _replaceDelegate = new PEDelegated<>();
        _replaceDelegate.delegate(observer, new PEDelegated.IPEDelegatedCallback<ObserverType, PEReplaceOutputs<Element>>() {
            @Override
            public void onCallback(@NonNull ObserverType o, @Nullable PEReplaceOutputs<Element> listOutputs) {
                // Forwards deleted rows before inserted rows, the order that onReplace declares.
                callbacks.onReplace(o, listOutputs._oldList, listOutputs._newList, listOutputs._deletedRows, listOutputs._insertedRows);
            }
        });
    }
}
