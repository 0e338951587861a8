// Stand-in for React Native's bridge: the package of JSI modules the host installs in the JS
// engine (the engine is native, so the host only keeps the package).
package com.facebook.react.bridge;

/**
 * Declares no getJSIModules, unlike React Native's.
 */
public interface JSIModulePackage {
}
