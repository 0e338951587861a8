// Stand-in for React Native: a package of native modules.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    // The host here shows no native views, so a package that has none may leave this out.
    default List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return List.of();
    }
}
