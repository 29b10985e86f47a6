package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.Nullable;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to make working with Maps more straightforward.
 */

public final class MapUtil {

    /**
     * Private constructor, so the class cannot be instantiated; it only holds static helpers.
     */
    private MapUtil(){}


    /*
        Interfaces
     */

    /**
     * Provides a custom method of applying a predicate.
     * @hide For internal SDK workings only.
     */
    public interface IConditionalPredicate<K, V> {

        /**
         * @param key Key of a map entry
         * @param value Value of a map entry
         * @return Whether or not the key/value pair meets the desired criteria
         */
        public boolean apply(K key, V value);
    }

    /**
     * Provides a custom method to transform a key/value pair into another.
     * @param <K> The key you're trying to transform.
     * @param <V> The value you're trying to transform.
     * @hide For internal SDK workings only.
     */
    public interface ITransformPredicate<K, V> {

        /**
         * Transforms from one key/value pair to another. NOT perform "work". Intended only to transform
         * @param key Key of a map entry
         * @param value Value of a map entry
         * @return Transformed key/value pair.
         */
        public AbstractMap.SimpleEntry<K, V> transform(K key, V value);
    }


    /**
     * Gets the first value in the map that satisfies the given predicate.
     * @param collection Collection of values through which you want to iterate.
     * @param predicate Custom predicate to apply to the collection's items.
     * @param <K> Key in the collection's items.
     * @param <V> Value in the collection's items.
     * @return Item that matches the predicate, or null if not found.
     * @hide For internal SDK workings only.
     */
    @Nullable
    public static <K, V> V getFirstValueWhere(Map<K, V> collection, IConditionalPredicate<K, V> predicate) {
        // A null map gives null instead of throwing. The predicate is not checked, so a null
        // predicate throws as soon as the map has an entry.
        if (collection == null) {
            return null;
        }
        // "First" follows the map's iteration order, which HashMap leaves unspecified. With
        // several matches, the one returned may differ between maps holding the same entries. A
        // null return cannot tell "no match" from a matching entry whose value is null.
        for (Map.Entry<K, V> entry: collection.entrySet()) {
            if (predicate.apply(entry.getKey(), entry.getValue())) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Gets the first key in the map that satisfies the given predicate.
     * @hide For internal SDK workings only.
     * @param collection Collection of values through which you want to iterate.
     * @param predicate Custom predicate to apply to the collection's items.
     * @param <K> Key in the collection's items.
     * @param <V> Value in the collection's items.
     * @return Key of the item that matches the predicate, or null if not found.
     */
    @Nullable
    public static <K, V> K getFirstKeyWhere(Map<K, V> collection, IConditionalPredicate<K, V> predicate) {
        // A null map gives null, the same as when no key matches.
        if (collection == null) {
            return null;
        }
        for (Map.Entry<K, V> entry: collection.entrySet()) {
            if (predicate.apply(entry.getKey(), entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Gets whether or not a collection contains a non-null key whose entry satisfies the given predicate.
     * @param collection Collection to iterate through.
     * @param predicate Custom predicate to apply to the collection.
     * @param <K> Key in the collection's items.
     * @param <V> Value in the collection's items.
     * @return Boolean indicating if the collection contains such a key.
     */
    public static <K, V> boolean containsKeyWhere(Map<K, V> collection, IConditionalPredicate<K, V> predicate) {
        // A match whose key is null reads as "not found", because it is indistinguishable from
        // getFirstKeyWhere's no-match null. A null map gives false.
        return MapUtil.getFirstKeyWhere(collection, predicate) != null;
    }

    /**
     * Filter on a map, instead of returning a collection of values.
     * @param collection Collection to iterate through.
     * @param predicate Custom predicate to apply to the collection's items.
     * @param <K> Key in the collection's items.
     * @param <V> Value in the collection's items.
     * @return A new map containing only the elements that satisfy the criteria in the predicate.
     */
    @Nullable
    public static <K, V> HashMap<K, V> filter(HashMap<K, V> collection, IConditionalPredicate<K, V> predicate) {
        if (collection == null) {
            return null;
        }

        // Always a new map, and the input is never modified. An empty input gives an empty map.
        HashMap<K, V> result = new HashMap<>();
        for (Map.Entry<K, V> entry: collection.entrySet()) {
            if (predicate.apply(entry.getKey(), entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    /**
     * Replaces every entry in the collection that matches the predicate with the specified key-value pair.
     * @param collection Collection to iterate through.
     * @param newKey New key to place in the collection upon finding a matching entry.
     * @param newValue New value to place in the collection upon finding a matching entry.
     * @param predicate Custom predicate to apply to the collection.
     * @param <K> Key in the collection's items.
     * @param <V> Value in the collection's items.
     * @return A new HashMap with the matching entries replaced by the given key-value pair.
     */
    @Nullable
    public static <K, V> HashMap<K, V> replaceWhere(HashMap<K, V> collection, K newKey, V newValue, IConditionalPredicate<K, V> predicate) {
        if (collection == null) {
            return null;
        }

        HashMap<K, V> result = new HashMap<>();
        for (Map.Entry<K, V> entry: collection.entrySet()) {
            if (predicate.apply(entry.getKey(), entry.getValue())) {
                // Every match writes the same newKey, so several matches collapse into one entry.
                // If newKey equals a non-matching key, whichever put comes later in iteration
                // order wins. Example: {a:1, b:2, c:3}, predicate value > 1, newKey "z", newValue
                // 0 gives {a:1, z:0}.
                result.put(newKey, newValue);
            } else {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    /**
     * Applies tranformations to an entire map. Does NOT perform work other than to transform elements.
     * @param collection Map to transform
     * @param function Transform function.
     * @param <K> The key you're trying to transform.
     * @param <V> The value you're trying to transform.
     * @return A transformed collection.
     */
    @Nullable
    public static <K, V> HashMap<K, V> transform(HashMap<K, V> collection, ITransformPredicate<K, V> function) {
        if (collection == null) {
            return null;
        }

        HashMap<K, V> result = new HashMap<>();
        for (Map.Entry<K, V> entry : collection.entrySet()) {
            AbstractMap.SimpleEntry<K, V> transformedEntry = function.transform(entry.getKey(), entry.getValue());
            // Returning null from the transform drops that entry. When two entries transform to
            // the same key, only the one put later in iteration order survives.
            if (transformedEntry != null) {
                result.put(transformedEntry.getKey(), transformedEntry.getValue());
            }
        }

        return result;
    }
}
