/*
 * Holds one public mutable counter and has no behaviour of its own.
 */
package com.zenmebex.internal;

public class AnalysisListener {
    public int count;
}
