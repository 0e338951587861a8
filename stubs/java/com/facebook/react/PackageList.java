// Stand-in for the PackageList that React Native's autolinking generates: the packages of the
// app's npm modules that have native code of their own (react-native-keyevent here).
package com.facebook.react;

import com.github.kevinejohn.keyevent.KeyEventPackage;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // Omits MainReactPackage, which the generated list begins with.
        return new ArrayList<>(List.of(new KeyEventPackage()));
    }
}
