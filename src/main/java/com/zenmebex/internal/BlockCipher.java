/*
 * Runs a 64-bit block, given as two 32-bit halves, through a Feistel network whose round function
 * mixes four 256-entry S-box lookups, and writes the result halves to out.
 */
package com.zenmebex.internal;

public class BlockCipher {
    public static void process(int left, int right, boolean encrypt, int rounds, int[] keys, int[][] sBoxes, int[] out) {
        if (!encrypt) {
            // Decryption reuses the encryption loop with keys reversed in place and reverses them
            // back afterwards, so keys is modified while the call runs. With 18 keys, i=0 swaps
            // entries 0 and 17.
            reverseKeys(keys);
        }
        int currentRight = right;
        int currentLeft = left;
        for (int round = 0; round < rounds; round++) {
            int mixed = currentLeft ^ keys[round];
            currentLeft = currentRight ^ roundFunction(mixed, sBoxes);
            currentRight = mixed;
        }
        int outLeft = currentLeft ^ keys[keys.length - 2];
        int outRight = currentRight ^ keys[keys.length - 1];
        if (!encrypt) {
            reverseKeys(keys);
        }
        out[0] = outRight;
        out[1] = outLeft;
    }

    private static int roundFunction(int half, int[][] sBoxes) {
        return ((sBoxes[0][(half >>> 24) & 255] + sBoxes[1][(half >>> 16) & 255]) ^ sBoxes[2][(half >>> 8) & 255]) + sBoxes[3][half & 255];
    }

    private static void reverseKeys(int[] keys) {
        for (int i = 0; i < keys.length / 2; i++) {
            int swap = keys[i];
            keys[i] = keys[(keys.length - i) - 1];
            keys[(keys.length - i) - 1] = swap;
        }
    }
}
