package com.zenmebex.internal;

public class StatusChange {
    public int code;
    public char symbol;
}
