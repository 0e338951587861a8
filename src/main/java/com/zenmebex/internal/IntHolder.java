package com.zenmebex.internal;

public class IntHolder {
   public int value;
   // the same field under the name some obfuscated callers use
   public int getMediaSet;
}
