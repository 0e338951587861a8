// Stand-in for the liveness SDK's native library wrapper (libraries the SDK loads through JNI, which
// are not in this tree and have no served build). It deciphers the SDK's hidden assets and checks
// its files directory in native code; without the library nothing is deciphered or checked, and
// each call says so.
package com.zenmebex.liveness.sdk.core;

import java.io.File;

public class NativeLibWrapper {
    private static UnsatisfiedLinkError noLibrary() {
        return new UnsatisfiedLinkError("the SDK's native library is not in this build");
    }

    public static byte[] transform(NativeLibWrapper wrapper, byte[] data, int length) {
        throw noLibrary();
    }

    public static Object decryptAsset(String path) {
        throw noLibrary();
    }

    public boolean checkFilesDir(File filesDir) {
        throw noLibrary();
    }
}
