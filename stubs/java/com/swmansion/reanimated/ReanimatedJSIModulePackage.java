// Stand-in for the npm module react-native-reanimated: its JSI package. Its modules are native
// code for the JS engine, which the stand-in host does not run; the host only keeps the package.
package com.swmansion.reanimated;

import com.facebook.react.bridge.JSIModulePackage;

public class ReanimatedJSIModulePackage implements JSIModulePackage {
}
