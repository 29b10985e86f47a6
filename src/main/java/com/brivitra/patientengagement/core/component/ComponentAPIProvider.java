/*
 * A single shared registry maps each ComponentAPIKey to one component API: components register
 * themselves once, and callers look them up by key and the interface they expect.
 */
package com.brivitra.patientengagement.core.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

public class ComponentAPIProvider {
    private HashMap<ComponentAPIKey, IComponentAPI> _components;

    /**
     * Created eagerly when the class loads, so every caller of getComponentAPIProvider shares this
     * one map.
     */
    private static final ComponentAPIProvider sComponentAPIProvider = new ComponentAPIProvider();

    private ComponentAPIProvider() {
        _components = new HashMap<>();
    }

    public static ComponentAPIProvider getComponentAPIProvider() {
        return sComponentAPIProvider;
    }

    /**
     * Throws if the key already has an entry, so a registration can never be replaced; the
     * duplicate check runs before the null check.
     */
    public void register(@NonNull ComponentAPIKey key, @NonNull IComponentAPI componentAPI)
            throws Exception {
        if(_components.containsKey(key)){
            throw new Exception("An object is already registered for type: " + key);
        } else if(componentAPI == null) {
            throw new Exception("The object is null");
        } else {
            _components.put(key, componentAPI);
        }
    }

    @Nullable
    public <T extends IComponentAPI> T get(@NonNull ComponentAPIKey key, @NonNull Class<T> type){
        T componentObj = null;
        if (_components.containsKey(key)){
            IComponentAPI component = _components.get(key);
            if(type.isInstance(component)) {
                componentObj = type.cast(component);
            }
        }
        return componentObj;
    }
}
