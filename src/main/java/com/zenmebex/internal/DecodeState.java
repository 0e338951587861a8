package com.zenmebex.internal;

public class DecodeState {
   public int current;
   public int index;
   public int shift;
}
