/*
 * Checks the events PEListObservable sends to a bound listener. A range replace must arrive as a
 * single replace event carrying the deleted and inserted ranges, and a replace that falls outside
 * the list must send nothing. Unbinding two observers one after the other must leave no listener
 * firing. Both tests write into one event list, and the assertions compare it exactly.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacing a range of a bound list tells the observer which rows went and which came.
 */
@RunWith(RobolectricTestRunner.class)
public class PEListObservableTest {

    /**
     * JUnit creates a new instance for each test, so every test starts with an empty event list.
     */
    private final List<String> _events = new ArrayList<>();

    @Test
    public void replaceRangeReportsDeletedAndInsertedRows() {
        PEListObservable<String> list = new PEListObservable<>(new ArrayList<>(Arrays.asList("a", "b", "c", "d")));
        list.bind(this, new IPEListEventListener<PEListObservableTest, String>() {
            @Override
            public void onChange(@NonNull PEListObservableTest parent, @Nullable List<String> oldList, @NonNull List<String> newList) {
                _events.add("change");
            }

            @Override
            public void onInsert(@NonNull PEListObservableTest parent, @NonNull List<String> oldList, @NonNull List<String> newList, @NonNull PEIndexRange insertedRows) {
                _events.add("insert");
            }

            @Override
            public void onDelete(@NonNull PEListObservableTest parent, @NonNull List<String> oldList, @NonNull List<String> newList, @NonNull PEIndexRange deletedRows) {
                _events.add("delete");
            }

            @Override
            public void onReplace(@NonNull PEListObservableTest parent, @NonNull List<String> oldList, @NonNull List<String> newList,
                                  @NonNull PEIndexRange deletedRows, @NonNull PEIndexRange insertedRows) {
                _events.add("replace " + deletedRows.getLowerBound() + "-" + deletedRows.getUpperBoundExclusive()
                        + " by " + insertedRows.getLowerBound() + "+" + insertedRows.getLength() + " " + newList);
            }
        });

        // The expected event shows that the second argument is a length: lower bound 1 and length
        // 2 cover rows 1 and 2 (b and c), which are replaced by x at row 1. So [a, b, c, d]
        // becomes [a, x, d].
        list.replaceRange(new PEIndexRange(1, 2), Arrays.asList("x"));
        // A range past the end changes nothing.
        list.replaceRange(new PEIndexRange(2, 5), Arrays.asList("y"));

        // A single entry means the replace did not also send separate delete or insert events, and
        // the out-of-range call sent nothing at all.
        assertEquals(Arrays.asList("replace 1-3 by 1+1 [a, x, d]"), _events);
        assertEquals(Arrays.asList("a", "x", "d"), list.getList());
    }

    @Test
    public void removingOneObserverKeepsTheOthersRemovable() {
        PEListObservable<String> list = new PEListObservable<>(new ArrayList<>(Arrays.asList("a")));
        Object first = new Object();
        Object second = new Object();
        // Both listeners are bound to the same list, one under each observer object.
        list.bind(first, new Recorder());
        list.bind(second, new Recorder());

        // After the first observer is removed, the second's binding must still be found. If it
        // were not, the append below would record an event.
        PEBindingManager.removeBindingsFromObserver(first);
        PEBindingManager.removeBindingsFromObserver(second);
        list.append("b");

        assertEquals(new ArrayList<String>(), _events);
    }

    /** Records every event it gets. */
    private class Recorder implements IPEListEventListener<Object, String> {
        @Override
        public void onChange(@NonNull Object parent, @Nullable List<String> oldList, @NonNull List<String> newList) {
            _events.add("event");
        }

        @Override
        public void onInsert(@NonNull Object parent, @NonNull List<String> oldList, @NonNull List<String> newList, @NonNull PEIndexRange insertedRows) {
            _events.add("event");
        }

        @Override
        public void onDelete(@NonNull Object parent, @NonNull List<String> oldList, @NonNull List<String> newList, @NonNull PEIndexRange deletedRows) {
            _events.add("event");
        }

        @Override
        public void onReplace(@NonNull Object parent, @NonNull List<String> oldList, @NonNull List<String> newList,
                              @NonNull PEIndexRange deletedRows, @NonNull PEIndexRange insertedRows) {
            _events.add("event");
        }
    }
}
