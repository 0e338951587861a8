// Stand-in for React Native's bridge: a JS array handed to a module method.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks React Native's size and typed getters.
 */
public class ReadableArray {
    private final List<Object> values;

    public ReadableArray(List<Object> values) {
        this.values = new ArrayList<>(values);
    }

    /** As in React Native: objects as maps, arrays as lists, numbers as doubles. */
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }
}
