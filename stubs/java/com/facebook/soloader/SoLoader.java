// Stand-in for SoLoader, which unpacks and loads React Native's native libraries. Those libraries
// cannot load on a desktop JVM, and the stand-in host needs none, so there is nothing to prepare.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
