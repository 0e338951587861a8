/*
 * Callback that receives a non-null Throwable when an operation fails.
 */
package com.zenmebex.liveness.sdk.core;

import org.jetbrains.annotations.NotNull;

public interface ErrorListener {
  void onError(@NotNull Throwable throwable);
}
