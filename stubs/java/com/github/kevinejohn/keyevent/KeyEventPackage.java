// Stand-in for the npm module react-native-keyevent: its package, which autolinking registers.
package com.github.kevinejohn.keyevent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class KeyEventPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return List.of(new KeyEventModule(reactContext));
    }
}
