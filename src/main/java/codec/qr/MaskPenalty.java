/*
 * Static scoring helpers that read a BitMatrix without changing it, for choosing among eight
 * masks. Each rule looks for a different regularity (long runs, 2×2 blocks, finder-like patterns,
 * a dark share away from half) and returns an integer cost. penaltyScore adds only the row and
 * column run costs; the other rules are separate calls. isMaskedBit gives the per-cell formula of
 * each mask.
 */
package codec.qr;

final class MaskPenalty {

    private MaskPenalty() {

    }

    static int penaltyScore(BitMatrix matrix) {
        return runPenalty(matrix, true) + runPenalty(matrix, false);
    }

    /**
     * isHorizontal scans rows (bits[i][j]); otherwise it scans columns. Each run of five or more
     * equal cells adds 3 plus its excess over 5, so a run of 7 adds 5; runs of any value count,
     * not just 0 and 1.
     */
    private static int runPenalty(BitMatrix matrix, boolean isHorizontal) {
        int penalty = 0;
        int iLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int jLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] bits = matrix.getBits();
        for (int i = 0; i < iLimit; i++) {
            int numSameBitCells = 0;
            // -1 matches no 0 or 1 cell, so the first cell of each line starts a new run.
            byte prevBit = -1;
            for (int j = 0; j < jLimit; j++) {
                byte bit = isHorizontal ? bits[i][j] : bits[j][i];
                if (bit == prevBit) {
                    numSameBitCells++;
                } else {
                    if (numSameBitCells >= 5) {
                        penalty += ((numSameBitCells - 5) + 3);
                    }
                    numSameBitCells = 1; // Include the cell itself.
                    prevBit = bit;
                }
            }
            // The last run of a line ends at the edge without a change of value, so it is scored
            // here.
            if (numSameBitCells >= 5) {
                penalty += ((numSameBitCells - 5) + 3);
            }
        }
        return penalty;
    }

    /**
     * Each 2×2 square of one value adds 3; squares overlap, so a uniform 2×3 area holds two
     * squares and scores 6.
     */
    static int adjacentBlockPenalty(BitMatrix matrix) {
        byte[][] bits = matrix.getBits();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        for (int y = 0; y < height - 1; y++) {
            byte[] iBit = bits[y];
            for (int x = 0; x < width - 1; x++) {
                byte value = iBit[x];
                if (value == iBit[x + 1] && value == bits[y + 1][x] && value == bits[y + 1][x + 1]) {
                    penalty++;
                }
            }
        }
        return 3 * penalty;
    }

    /**
     * Each seven-cell 1,0,1,1,1,0,1 line, across or down, with four non-dark cells before or after
     * it adds 40.
     */
    static int finderPatternPenalty(BitMatrix matrix) {
        int penalty = 0;
        byte[][] bits = matrix.getBits();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] value = bits[y];
                // Horizontal penalty.
                if (x + 6 < width &&
                        value[x] == 1 &&
                        value[x + 1] == 0 &&
                        value[x + 2] == 1 &&
                        value[x + 3] == 1 &&
                        value[x + 4] == 1 &&
                        value[x + 5] == 0 &&
                        value[x + 6] == 1 &&
                        (isClearRow(value, x - 4, x) || isClearRow(value, x + 7, x + 11))) {
                    penalty++;
                }
                // Vertical penalty.
                if (y + 6 < height &&
                        bits[y][x] == 1 &&
                        bits[y + 1][x] == 0 &&
                        bits[y + 2][x] == 1 &&
                        bits[y + 3][x] == 1 &&
                        bits[y + 4][x] == 1 &&
                        bits[y + 5][x] == 0 &&
                        bits[y + 6][x] == 1 &&
                        (isClearColumn(bits, x, y - 4, y) || isClearColumn(bits, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        return 40 * penalty;
    }

    /**
     * Returns 10 for every full 5% that the dark share strays from half. With 100 cells and 60
     * dark: 120 − 100 = 20, 20 × 10 / 100 = 2, score 20; 54 dark gives 80 / 100 = 0. A matrix with
     * no cells divides by zero.
     */
    static int darkRatioPenalty(BitMatrix matrix) {
        byte[][] bits = matrix.getBits();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int numDarkCells = 0;
        for (int y = 0; y < height; y++) {
            byte[] v = bits[y];
            for (int x = 0; x < width; x++) {
                if (v[x] == 1) {
                    numDarkCells++;
                }
            }
        }
        int numTotalCells = matrix.getHeight() * matrix.getWidth();
        int darkRatio = (numDarkCells << 1) - numTotalCells;
        darkRatio = Math.abs(darkRatio) * 10 / numTotalCells;
        return darkRatio * 10;
    }

    /**
     * Valid for masks 0 to 7; anything else throws. Returns true where the formula gives 0: mask 2
     * is true at x 3 and false at x 4. Mask 5 adds two non-negative terms, so it needs y·x even
     * and a multiple of 3, e.g. x 2 and y 3.
     */
    static boolean isMaskedBit(int maskPattern, int x, int y) {
        int temp;
        int intermediate;
        switch (maskPattern) {
            case 0:
                intermediate = (y + x) & 1;
                break;
            case 1:
                intermediate = y & 1;
                break;
            case 2:
                intermediate = x % 3;
                break;
            case 3:
                intermediate = (y + x) % 3;
                break;
            case 4:
                intermediate = ((y / 2) + (x / 3)) & 1;
                break;
            case 5:
                temp = y * x;
                intermediate = (temp & 1) + (temp % 3);
                break;
            case 6:
                temp = y * x;
                intermediate = ((temp & 1) + (temp % 3)) & 1;
                break;
            case 7:
                temp = y * x;
                intermediate = ((temp % 3) + ((y + x) & 1)) & 1;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        return intermediate == 0;
    }

    /**
     * Bounds are clipped to the row, so a window past an edge shrinks or becomes empty and counts
     * as clear; a pattern at x 0 therefore always has a clear left side. Only a value of exactly 1
     * counts as dark.
     */
    private static boolean isClearRow(byte[] bits, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, bits.length);
        for (int i = from; i < to; i++) {
            if (bits[i] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Column form of isClearRow; bits.length is the height, so clipping applies to y.
     */
    private static boolean isClearColumn(byte[][] bits, int x, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, bits.length);
        for (int y = from; y < to; y++) {
            if (bits[y][x] == 1) {
                return false;
            }
        }
        return true;
    }


}
