/*
 * Holds objects in a static two-level map, from scope to key to value, shared across the whole
 * process.
 */
package com.brivitra.patientengagement.todo.models;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory cache of objects handed from one to-do screen to another, kept per key and scope
 * (the patient identifier), so that one patient's data is never read for another.
 */
public class ScopedCache {

    /**
     * Guarded by the class lock: put and get are both static synchronized, so concurrent calls
     * never see a half-built inner map.
     */
    private static final Map<String, Map<String, Object>> cache = new HashMap<>();

    private ScopedCache() {
    }

    /**
     * Stores the value under the key for the scope, replacing any earlier value.
     */
    public static synchronized void put(String key, Object value, String scope) {
        // A scope's inner map is created on its first put, so get returns null for a scope that
        // was never used.
        Map<String, Object> scoped = cache.get(scope);
        if (scoped == null) {
            scoped = new HashMap<>();
            cache.put(scope, scoped);
        }
        scoped.put(key, value);
    }

    /**
     * @return the value stored under the key for the scope, or null if there is none.
     */
    public static synchronized Object get(String key, String scope) {
        Map<String, Object> scoped = cache.get(scope);
        return scoped != null ? scoped.get(key) : null;
    }
}
