package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Implement this interface to observe changes in a list.
 *
 * @param <ParentType> Parent class whose fields change
 * @param <Element> Class of list element (i.e. for List&lt;Integer&gt;, this would be Integer)
 */
@SuppressWarnings({"EmptyMethod", "unused"})
public interface IPEListEventListener<ParentType, Element> {
    // Only onChange may get a null oldList; the other callbacks are declared with both lists
    // non-null.
    void onChange(@NonNull ParentType parentObject, @Nullable List<Element> oldList, @NonNull List<Element> newList);
    void onInsert(@NonNull ParentType parentObject, @NonNull List<Element> oldList, @NonNull List<Element> newList, @NonNull PEIndexRange insertedRows);
    void onDelete(@NonNull ParentType parentObject, @NonNull List<Element> oldList, @NonNull List<Element> newList, @NonNull PEIndexRange deletedRows);
    // The deleted range comes before the inserted range here, and PEListBinding passes them in
    // this order.
    void onReplace(@NonNull ParentType parentObject, @NonNull List<Element> oldList, @NonNull List<Element> newList, @NonNull PEIndexRange deletedRows, @NonNull PEIndexRange insertedRows);
}
