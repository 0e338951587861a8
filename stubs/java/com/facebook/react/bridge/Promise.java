// Stand-in for React Native's bridge: the JS promise handed to a module method; the host records
// how it is settled.
package com.facebook.react.bridge;

/**
 * React Native's has more reject overloads.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(String message);
}
