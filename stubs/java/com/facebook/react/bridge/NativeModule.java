// Stand-in for React Native's bridge (its real bridge and JS engine are native Android libraries
// that cannot load on a desktop JVM): a module the host creates from a package and calls by name.
package com.facebook.react.bridge;

/**
 * Lacks React Native's initialize and invalidate.
 */
public interface NativeModule {
    String getName();
}
