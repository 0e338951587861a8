package com.zenmebex.internal;

public class RunningAnalysis {
    public int index;
    public int key;
    // the same fields under the names some obfuscated callers use
    public int AnalysisRequest;
    public int setAnalyses;
}
