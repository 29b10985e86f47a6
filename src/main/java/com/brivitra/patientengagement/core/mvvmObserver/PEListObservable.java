/*
 * Holds a private copy of a list and tells each bound observer about changes through that
 * binding's event delegates. Observers register with bind, or with bindAndFire to receive the
 * current contents at once. Each mutator copies the old list, changes the held list in place, and
 * then fires a change, replace, insert or delete event. The event carries the old copy, the live
 * list and the affected index range. Out-of-range indices or ranges change nothing and fire
 * nothing, while valid calls fire even when nothing was added or removed.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PEListObservable<Element> extends PEObservable<PEListBinding<Element>> implements Iterable<Element> {

    @NonNull
    private List<Element> _list;

    public PEListObservable(@NonNull List<Element> list) {
        // Copying means later edits to the caller's list neither alter this observable nor bypass
        // its events.
        _list = new ArrayList<>(list);
    }

    /**
     * Only the new binding fires, with a null old list, so existing observers are not notified
     * again; storeBinding first drops any earlier binding held by the same observer.
     */
    public <ObserverType> void bindAndFire(@NonNull final ObserverType observer, @NonNull IPEListEventListener<ObserverType, Element> listener) {
        PEListBinding<Element> binding = new PEListBinding<>(observer, listener);
        storeBinding(binding);

        binding._changeDelegate.fire(new PEListBinding.PEChangeOutputs<Element>(null, _list));
    }

    public <ObserverType> void bind(@NonNull final ObserverType observer, @NonNull IPEListEventListener<ObserverType, Element> listener) {
        storeBinding(new PEListBinding<>(observer, listener));
    }

    public void setList(@NonNull final List<Element> list) {
        // The old list object is swapped out rather than edited, so it can serve as the old value
        // without a copy.
        final List<Element> oldList = _list;
        _list = new ArrayList<>(list);
        performActionOnEachBinding(new IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._changeDelegate.fire(new PEListBinding.PEChangeOutputs<Element>(oldList, _list));
            }
        });
    }

    @NonNull
    public List<Element> getList() {
        // Returns the held list itself, so edits made through it fire no events.
        return _list;
    }

    @Nullable
    public Element get(int index) {
        // A null result means either an index outside 0 to size-1 or a stored null element, since
        // elements may be null.
        if (index < 0 || index >= _list.size()) {
            return null;
        }

        return _list.get(index);
    }

    public int size() {
        return _list.size();
    }

    @Nullable
    public Element last() {
        if (_list.size() == 0) {
            return null;
        }

        return _list.get(_list.size() - 1);
    }

    public void replace(int index, @Nullable Element replacement) {
        // Delegates to replaceRange with a one-element range, so an index outside 0 to size-1 is
        // ignored.
        replaceRange(new PEIndexRange(index, 1), new ArrayList<Element>() {{
            add(replacement);
        }});
    }

    public void replaceRange(@NonNull final PEIndexRange deleteRange, @NonNull final List<Element> list) {
        final List<Element> oldList = new ArrayList<>(_list);

        // The range must lie inside the current list; for a list of 4, a range whose exclusive
        // upper bound is 5 is rejected silently.
        if (deleteRange.getLowerBound() < 0 || deleteRange.getUpperBoundExclusive() > _list.size()) {
            return;
        }

        // The inserted rows start where the deleted rows began and span the new list's length,
        // whatever the number deleted.
        final PEIndexRange insertedRows = new PEIndexRange(deleteRange.getLowerBound(), list.size());

        // Removing from the top index down keeps lower indices stable; for [a,b,c,d] and the range
        // 1 to 3 exclusive it removes c then b, and inserting [x] at 1 gives [a,x,d].
        for (int rowIndex = deleteRange.getUpperBoundExclusive() - 1; rowIndex >= deleteRange.getLowerBound(); --rowIndex) {
            _list.remove(rowIndex);
        }

        _list.addAll(deleteRange.getLowerBound(), list);

        performActionOnEachBinding(new IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                // Listeners get the deleted and inserted ranges together in one replace event, not
                // as separate delete and insert events.
                binding._replaceDelegate.fire(new PEListBinding.PEReplaceOutputs<Element>(oldList, _list, deleteRange, insertedRows));
            }
        });
    }

    public void insert(int index, @Nullable Element element) {
        insertList(index, new ArrayList<Element>() {{
            add(element);
        }});
    }

    public void insertList(int index, @NonNull List<Element> list) {
        // Only indices from 0 to size inclusive are accepted; any other index is ignored and no
        // event fires.
        if (index < 0 || index > _list.size()) {
            return;
        }

        final List<Element> oldList = new ArrayList<>(_list);
        final PEIndexRange insertedRows = new PEIndexRange(index, list.size());

        // An index equal to the size appends at the end.
        _list.addAll(index, list);

        performActionOnEachBinding(new IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._insertDelegate.fire(new PEListBinding.PEInsertOutputs<Element>(oldList, _list, insertedRows));
            }
        });
    }

    public void append(@Nullable Element element) {
        appendList(new ArrayList<Element>() {{
            add(element);
        }});
    }

    public void appendList(@NonNull final List<Element> list) {
        final List<Element> oldList = new ArrayList<>(_list);
        // New rows begin at the old size; appending two items to a list of three gives a range
        // starting at 3 with length 2.
        final PEIndexRange insertedRows = new PEIndexRange(_list.size(), list.size());

        _list.addAll(list);

        performActionOnEachBinding(new IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._insertDelegate.fire(new PEListBinding.PEInsertOutputs<Element>(oldList, _list, insertedRows));
            }
        });
    }

    public void removeAt(int index) {
        if (index < 0 || index >= _list.size()) {
            return;
        }

        final List<Element> oldList = new ArrayList<>(_list);
        final PEIndexRange deletedRows = new PEIndexRange(index, 1);

        _list.remove(index);

        performActionOnEachBinding(new IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._deleteDelegate.fire(new PEListBinding.PEDeleteOutputs<Element>(oldList, _list, deletedRows));
            }
        });
    }

    public void removeFirst() {
        if (_list.size() == 0) {
            return;
        }

        removeAt(0);
    }

    public void removeLast() {
        // The guard keeps removeAt from being called with index -1 on an empty list.
        if (_list.size() == 0) {
            return;
        }

        removeAt(_list.size() - 1);
    }

    public void removeRange(@NonNull final PEIndexRange range) {
        if (range.getLowerBound() < 0 || range.getUpperBoundExclusive() > _list.size()) {
            return;
        }

        final List<Element> oldList = new ArrayList<>(_list);

        // The same top-down removal as in replaceRange keeps the remaining indices valid while
        // deleting.
        for (int rowIndex = range.getUpperBoundExclusive() - 1; rowIndex >= range.getLowerBound(); --rowIndex) {
            _list.remove(rowIndex);
        }

        performActionOnEachBinding(new IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._deleteDelegate.fire(new PEListBinding.PEDeleteOutputs<Element>(oldList, _list, range));
            }
        });
    }

    public void removeAll() {
        final List<Element> oldList = new ArrayList<>(_list);
        // The range covers the whole old list; on an empty list it has length zero and the delete
        // event still fires.
        final PEIndexRange deletedRows = new PEIndexRange(0, _list.size());

        _list.clear();

        performActionOnEachBinding(new IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._deleteDelegate.fire(new PEListBinding.PEDeleteOutputs<Element>(oldList, _list, deletedRows));
            }
        });
    }

    @NonNull
    @Override
    public Iterator<Element> iterator() {
        // Iterates the live list, so a structural change made through this observable during a
        // for-each loop makes the ArrayList iterator throw ConcurrentModificationException.
        return _list.iterator();
    }

}
