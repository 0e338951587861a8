// Stand-in for React Native's bridge: a JS object handed to a module method.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lacks React Native's hasKey, toHashMap and typed getters except getString.
 */
public class ReadableMap {
    private final Map<String, Object> values;

    public ReadableMap(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    /** As in React Native, a value of another type is an error. */
    public String getString(String name) {
        return (String) values.get(name);
    }
}
