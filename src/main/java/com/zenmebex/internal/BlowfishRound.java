package com.zenmebex.internal;

public class BlowfishRound {

    public int n;

    public int index;

    public int offset;

    // the same fields and functions under the names some obfuscated callers use
    public int getMediaSet;

    public int getAnalyses;

    public int setMediaSet;

    public static int setAnalyses(int n) {
        return feistel(n);
    }

    public static void setAnalyses(int[] values) {
        reverse(values);
    }

    // Blowfish F function over the four S-boxes
    public static int feistel(int n) {
        int[][] sBoxes = BlowfishKeys.current.sBoxes;
        return (sBoxes[0][n >>> 24 & 0xff] + sBoxes[1][n >>> 16 & 0xff] ^ sBoxes[2][n >>> 8 & 0xff])
                + sBoxes[3][n & 0xff];
    }

    // Reverses the array in place
    public static void reverse(int[] values) {
        for (int i = 0; i < values.length / 2; ++i) {
            int tmp = values[i];
            values[i] = values[values.length - i - 1];
            values[values.length - i - 1] = tmp;
        }
    }

}
