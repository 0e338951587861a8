package com.zenmebex.internal;

public class SuccessInfo {
    public int code;
    public int count;
}
