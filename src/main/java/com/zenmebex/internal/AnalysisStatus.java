/*
 * Groups two chars and two ints as a plain mutable record with no logic.
 */
package com.zenmebex.internal;

public class AnalysisStatus {
    public char first;
    public char last;
    public int offset;
    public int length;
}
