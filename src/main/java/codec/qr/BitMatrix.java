/*
 * Holds a width-by-height grid of byte cells in rows, so callers pass x then y while storage is
 * bits[y][x].
 */
package codec.qr;

import java.util.Arrays;

public final class BitMatrix {

    private final int width;
    private final int height;
    private final byte[][] bits;

    /**
     * Every cell starts at 0.
     */
    public BitMatrix(int width, int height) {
        this.bits = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public void setBit(int x, int y, boolean bit) {
        bits[y][x] = (byte) (bit ? 1 : 0);
    }

    /**
     * Stores any byte, not only 0 or 1; toString shows such values as blanks.
     */
    public void set(int x, int y, int value) {
        bits[y][x] = (byte) value;
    }

    public byte get(int x, int y) {
        return bits[y][x];
    }

    /**
     * Returns the backing rows, so writes through it change this matrix.
     */
    public byte[][] getBits() {
        return bits;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void fill(byte value) {
        for (byte[] bit : bits) {
            Arrays.fill(bit, value);
        }
    }

    @Override
    public String toString() {
        // Each cell prints as two characters, a space then 0 or 1, or two spaces for any other
        // value, with one newline per row.
        final char ZERO = '0';
        final char ONE = '1';
        final char SPACE = ' ';
        StringBuilder result = new StringBuilder(2 * width * height + 2);
        for (int y = 0; y < height; y++) {
            byte[] bits = this.bits[y];
            for (int x = 0; x < width; x++) {
                switch (bits[x]) {
                    case 0:
                        result.append(SPACE).append(ZERO);
                        break;
                    case 1:
                        result.append(SPACE).append(ONE);
                        break;
                    default:
                        result.append(SPACE).append(SPACE);
                }
            }
            result.append('\n');
        }
        return result.toString();
    }

}
