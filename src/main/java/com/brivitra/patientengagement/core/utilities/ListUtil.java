/*
 * Filters, searches and removes duplicates from collections through two small callback interfaces,
 * and treats null input as empty. filter and removeDuplicates always return new lists in input
 * order, and containsWhere is built on firstWhere.
 */
package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility class for searching and filtering lists.
 */
public class ListUtil {

    /**
     * A condition an element is tested against.
     *
     * @param <T> Type of the elements.
     */
    public interface IConditionalPredicate<T> {
        /**
         * @param obj The element.
         * @return True if the element meets the condition.
         */
        boolean apply(T obj);
    }

    /**
     * Tells whether two elements count as the same.
     *
     * @param <T> Type of the elements.
     */
    public interface IDuplicateDetector<T> {
        /**
         * @return True if right is a duplicate of left.
         */
        boolean isDuplicate(T left, T right);
    }

    private ListUtil() {
    }

    /**
     * Gets the elements that meet the condition, in their order.
     *
     * @param list      Elements to filter; null gives an empty list.
     * @param predicate The condition.
     * @return A new list with the elements that meet the condition.
     */
    @NonNull
    public static <T> List<T> filter(@Nullable Collection<T> list, @NonNull IConditionalPredicate<T> predicate) {
        // A new list is returned even for null or empty input, so callers may change it without
        // touching the input.
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T element : list) {
                if (predicate.apply(element)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * @param list      Elements to search; null contains nothing.
     * @param predicate The condition.
     * @return True if any element meets the condition.
     */
    public static <T> boolean containsWhere(@Nullable Collection<T> list, @NonNull IConditionalPredicate<T> predicate) {
        // Because it tests the returned element for null, a collection whose first match is a null
        // element gives false.
        return firstWhere(list, predicate) != null;
    }

    /**
     * @param list      Elements to search; null contains nothing.
     * @param predicate The condition.
     * @return The first element that meets the condition, or null if none does.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> T firstWhere(@Nullable Collection<T> list, @NonNull IConditionalPredicate predicate) {
        // Stops at the first match, so the predicate is never called for the elements after it.
        if (list != null) {
            for (T element : list) {
                if (predicate.apply(element)) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Drops each element that is a duplicate of an earlier one, keeping the first of each.
     *
     * @param list     Elements; null gives an empty list.
     * @param detector Tells whether two elements count as the same.
     * @return A new list without duplicates.
     */
    @NonNull
    public static <T> List<T> removeDuplicates(@Nullable Collection<T> list, @NonNull IDuplicateDetector<T> detector) {
        // Each element is compared with every element kept so far, so the work grows with the
        // square of the size. With a detector that ignores case, [a, A, b] gives [a, b].
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T element : list) {
                boolean duplicate = false;
                for (T kept : result) {
                    // The kept element is passed as left and the new one as right, so a one-sided
                    // detector always sees the earlier element first.
                    if (detector.isDuplicate(kept, element)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    result.add(element);
                }
            }
        }
        return result;
    }
}
