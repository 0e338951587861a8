// Stand-in for React Native: the base of a manager of native views (no view is managed here).
package com.facebook.react.uimanager;

/**
 * Not generic, unlike React Native's.
 */
public abstract class ViewManager {
}
