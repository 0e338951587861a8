/*
 * Holds a plain record of public int and char fields that callers read and write directly, plus
 * static aliases that forward to BlowfishRound. The five int-to-int methods all return
 * BlowfishRound.feistel of their argument. The eight array methods all pass the array to
 * BlowfishRound.reverse, so any alias gives the same result as any other of its kind.
 */
package com.zenmebex.internal;

public class CipherState {
    /**
     * Nothing here reads or sets these fields; they start at zero and keep whatever the caller
     * stored.
     */
    public int index;
    public char firstChar;
    public int count;
    public int position;
    public int offset;
    public char secondChar;
    public int length;
    public int left;
    public int right;
    public int key;
    public int rotation;
    public int currentCode;
    public int firstRow;
    public int firstColumn;
    public int secondRow;
    public int secondColumn;
    public char first;
    public char second;
    public char value;
    public char feedback;
    public char current;
    public char previous;
    // the pair state's fields under the names some obfuscated callers use
    public int getMediaSet;
    public int setMediaSet;
    public int rundefault;
    public int AnalysisRequest;
    public int getFolderMetaoz_liveness_sdk_8_12_4_fullRelease;
    public char getAnalyses;
    public char setAnalyses;

    // the round function and the key-order step of the block decoders: BlowfishRound's
    public static int mix(int half) {
        return BlowfishRound.feistel(half);
    }

    public static int round(int half) {
        return BlowfishRound.feistel(half);
    }

    public static int roundFunction(int half) {
        return BlowfishRound.feistel(half);
    }

    public static int scramble(int half) {
        return BlowfishRound.feistel(half);
    }

    public static int transform(int half) {
        return BlowfishRound.feistel(half);
    }

    public static void permuteKey(int[] keys) {
        // Since it returns nothing, its only effect is on the passed array itself, so callers read
        // the result from keys afterwards.
        BlowfishRound.reverse(keys);
    }

    public static void prepare(int[] keys) {
        BlowfishRound.reverse(keys);
    }

    public static void prepareKey(int[] keys) {
        BlowfishRound.reverse(keys);
    }

    public static void prepareKeys(int[] keys) {
        BlowfishRound.reverse(keys);
    }

    public static void scheduleKey(int[] keys) {
        BlowfishRound.reverse(keys);
    }

    public static void swapKeys(int[] keys) {
        BlowfishRound.reverse(keys);
    }

    public static void transformKey(int[] keys) {
        BlowfishRound.reverse(keys);
    }

    public static void transformKeys(int[] keys) {
        BlowfishRound.reverse(keys);
    }
}
