/*
 * Holds a one-element attribute array and the index of its single entry.
 */
package blur;

public final class BlurAttrs {
    public static final int attrIndex = 0;
    public static final int[] attrs = new int[]{2130968677};

    private BlurAttrs() {
    }

}
