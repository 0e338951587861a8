package com.zenmebex.internal;

public class RunningAnalysis {
    public int index;
    public int key;
}
