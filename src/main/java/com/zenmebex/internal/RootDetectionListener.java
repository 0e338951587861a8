/*
 * One-method callback handing implementers a result code and a detail code.
 */
package com.zenmebex.internal;

public interface RootDetectionListener {
    void onRootDetectionResultReceived(int resultCode, int detailCode);
}
