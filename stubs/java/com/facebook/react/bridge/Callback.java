// Stand-in for React Native's bridge: a JS function handed to a module method; the host records
// each call.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
