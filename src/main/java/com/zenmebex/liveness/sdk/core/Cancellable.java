/*
 * Contract for any object a caller can stop by calling cancel.
 */
package com.zenmebex.liveness.sdk.core;

public interface Cancellable {
    void cancel();
}
