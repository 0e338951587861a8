/*
 * Wraps a stream in a BufferedInputStream that reports no mark support, so callers checking
 * markSupported treat it as unmarkable.
 */
package com.zenmebex.internal;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class NonMarkableInputStream extends BufferedInputStream {
    public NonMarkableInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
