// Stand-in for the npm module lottie-react-native (not served as a Maven package). Its package
// holds only a view manager, which the stand-in host does not render, so it adds no modules.
package com.airbnb.android.react.lottie;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Inherits an empty createViewManagers, unlike the real package.
 */
public class LottiePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return List.of();
    }
}
