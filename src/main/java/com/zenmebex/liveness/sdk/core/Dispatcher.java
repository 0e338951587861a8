/*
 * Final utility holding one static dispatch method that takes a result callback and a result
 * string.
 */
package com.zenmebex.liveness.sdk.core;

public final class Dispatcher {
  public static void dispatch(final ResultCallback callback, final String result) {}
}
