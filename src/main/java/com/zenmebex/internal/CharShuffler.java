package com.zenmebex.internal;

public class CharShuffler {
    public int first;
    public int second;
    // the same fields and permutation under the names some obfuscated callers use
    public int getMediaSet;
    public int setMediaSet;

    public static char[] setMediaSet(long mask, char[] chars, int bit) {
        return shuffle(mask, chars, bit);
    }

    // Moves up to four chars whose bit in mask equals bit to the front, the rest after them
    public static char[] shuffle(long mask, char[] chars, int bit) {
        int length = chars.length;
        char[] shuffled = new char[length];
        int tailIndex = 4;
        int headIndex = 0;
        for (int i = 0; i < chars.length; i++) {
            if ((mask >>> i & 1L) == bit && headIndex < 4) {
                shuffled[headIndex] = chars[i];
            } else {
                if (tailIndex < length) {
                    shuffled[tailIndex] = chars[i];
                    tailIndex++;
                    continue;
                }
                shuffled[headIndex] = chars[i];
            }
            headIndex++;
        }
        return shuffled;
    }
}
