/*
 * Exposes one shared instance whose four int arrays are allocated with length zero; only the outer
 * array reference is final.
 */
package com.zenmebex.internal;

/** The S-boxes BlowfishRound reads. They are hidden tables of the SDK: this build holds them empty. */
public class BlowfishKeys {

    public static final BlowfishKeys current = new BlowfishKeys();

    public final int[][] sBoxes = new int[4][0];
}
