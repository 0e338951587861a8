package com.zenmebex.internal;

public class StatusChange {
    public int code;
    public char symbol;
    // the same fields under the names some obfuscated callers use
    public int getMediaSet;
    public char AnalysisRequest;
}
