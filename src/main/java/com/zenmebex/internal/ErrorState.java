package com.zenmebex.internal;

public class ErrorState {
    public int index;
    public char firstChar;
    public int count;
    public int position;
    public int offset;
    public char secondChar;
    public int length;
}
