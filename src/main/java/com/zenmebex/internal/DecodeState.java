/*
 * Holds the mutable decoding state that decode creates once per call and passes by reference, as
 * both arguments, to each reflectively invoked step, which can read and update these fields.
 */
package com.zenmebex.internal;

public class DecodeState {
   public char current;
   public int index;
   public int shift;
   public int count;
   public int key;
   public int keyIndex;
   public int length;
   public int limit;
   public int offset;
   public int position;
   public int seed;
   public int sourceIndex;
   public char previous;
   public char currentChar;
   public char lastChar;
   public char lastKey;
   public int rotation;
   // the same fields under the names some obfuscated callers use
   public int getAnalyses;
   public int setAnalyses;
   public char setMediaSet;
}
