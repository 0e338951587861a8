/*
 * Generic callback that reports either a typed success value or a non-null AnalysisError.
 */
package com.zenmebex.liveness.sdk.core;

import app.crypto.AnalysisError;

import org.jetbrains.annotations.NotNull;

public interface ResultCallback<T> {
  void onSuccess(T t);

  void onError(@NotNull AnalysisError errorCode);
}
