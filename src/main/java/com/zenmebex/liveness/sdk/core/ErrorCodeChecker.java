/*
 * Classifies integer error codes: isRecoverableError returns true only for a non-null code from 14
 * through 32 inclusive, and false for null or any other value. The class has a private constructor
 * and a single INSTANCE, but the check is static, so callers need no instance.
 */
package com.zenmebex.liveness.sdk.core;

import org.jetbrains.annotations.NotNull;

public final class ErrorCodeChecker {
  @NotNull public static final ErrorCodeChecker INSTANCE = new ErrorCodeChecker();

  private ErrorCodeChecker() {
  }

  /**
   * Each clause tests for null before unboxing, because comparing a null Integer with an int would
   * throw NullPointerException. For example, 14 and 32 give true, while 13, 33 and null give
   * false.
   */
  public static final boolean isRecoverableError(Integer errorCode) {
    return (errorCode != null && errorCode == 14)
        || (errorCode != null && errorCode == 15)
        || (errorCode != null && errorCode == 16)
        || (errorCode != null && errorCode == 17)
        || (errorCode != null && errorCode == 18)
        || (errorCode != null && errorCode == 19)
        || (errorCode != null && errorCode == 20)
        || (errorCode != null && errorCode == 21)
        || (errorCode != null && errorCode == 22)
        || (errorCode != null && errorCode == 23)
        || (errorCode != null && errorCode == 24)
        || (errorCode != null && errorCode == 25)
        || (errorCode != null && errorCode == 26)
        || (errorCode != null && errorCode == 27)
        || (errorCode != null && errorCode == 28)
        || (errorCode != null && errorCode == 29)
        || (errorCode != null && errorCode == 30)
        || (errorCode != null && errorCode == 31)
        || (errorCode != null && errorCode == 32);
  }
}
