/*
 * Holds two byte arrays as given and returns the same array references, without copying.
 */
package codec.qr;

final class BytePair {

    private final byte[] first;
    private final byte[] second;

    BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getFirst() {
        return first;
    }

    public byte[] getSecond() {
        return second;
    }

}
