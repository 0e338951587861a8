package com.zenmebex.internal;

public class SuccessInfo {
    public int code;
    public int count;
    // the same fields under the names some obfuscated callers use
    public int getMediaSet;
    public int setAnalyses;
}
