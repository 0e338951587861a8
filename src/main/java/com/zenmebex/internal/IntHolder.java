package com.zenmebex.internal;

public class IntHolder {
   public int value;
}
