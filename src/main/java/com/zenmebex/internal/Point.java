/*
 * Point holds an unchangeable pair of float coordinates that Gson maps to the JSON keys "x" and
 * "y". It compares and hashes by value, and its toString joins the coordinates between two decoded
 * text pieces and a closing parenthesis. toString gets those pieces from decrypt, which finds its
 * helper methods by reflection and caches each Method in ReflectionCache.methodCache under a fixed
 * integer key. decodeMethodName builds some of those method names from the static byte table that
 * initNameTable fills when the class loads. Most methods also write the shared static counters,
 * which have no locking, so their values depend on the history of all earlier calls.
 */
package com.zenmebex.internal;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Method;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The class is final and package-private, and both coordinate fields are final, so a Point never
 * changes after it is built.
 */
final class Point {
    // Byte table used to build reflective method names.
    private static byte[] nameBytes;
    private static int nameKey;
    /**
     * Gson reads and writes this field under the key "x", whatever the Java field is called; the
     * same applies to y below.
     */
    @SerializedName("x")
    private final float x;
    @SerializedName("y")
    private final float y;
    // Counters that only drive the control-flow noise below.
    private static int seqA = 0;
    private static int seqB = 1;
    private static int flagA = 0;
    private static int flagB = 1;
    /**
     * decrypt uses this as the source table. It maps the table before slicing it, so every offset
     * refers to the mapped table.
     */
    private static char[] encoded = new char[]{};

    static {
        // This runs once when the class loads, so nameBytes is set before toString can reach
        // decrypt or decodeMethodName.
        initNameTable();
    }

    /**
     * The constructor stores both values as they are, so NaN and negative zero are kept and later
     * affect equals and hashCode.
     */
    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    // Decodes a string from the shared character table into out[0]; params holds offset, length, shift and rotation.
    private static void decrypt(boolean reverse, int[] params, String mask, Object[] out) {
        // The whole body is caught and sent through rethrow, so any Throwable, checked or not,
        // leaves the method unchanged even though no throws clause is declared.
        try {
            // ISO-8859-1 gives one byte per character. A null mask skips the mask stage
            // completely, while a non-null mask must hold at least length bytes.
            byte[] maskBytes = mask != null ? mask.getBytes("ISO-8859-1") : null;
            // The cursor's position field is the loop index of the mask stage. The reflected
            // helper below receives the cursor and moves it forward.
            DecodeState cursor = new DecodeState();
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = encoded;
            Throwable failure;
            // If any reflective call fails, the code breaks out of this labelled block with
            // failure set and goes straight to the unwrapping after it.
            decoding: {
                if (source != null) {
                    int sourceLength = source.length;
                    char[] mapped = new char[sourceLength];
                    // In the first pass every character of the table goes through a one-argument
                    // reflected helper, and the mapped array replaces the source.
                    for (int index = 0; index < sourceLength; index++) {
                        char current = source[index];
                        char result;
                        try {
                            Object[] args = {(int) current};
                            Map cache = ReflectionCache.methodCache;
                            // The Method is looked up only on a cache miss. Later calls reuse the
                            // entry stored under the same key.
                            Object method = cache.get(-1784019030);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass((char) (-1 - TextUtils.indexOf("", '0', 0, 0)),
                                        KeyEvent.keyCodeFromString("") + 41, View.resolveSize(0, 0) + 2802);
                                byte first = nameBytes[2];
                                byte second = (byte) (first - 1);
                                Object[] name = new Object[1];
                                decodeMethodName(first, second, (byte) (second + 3), name);
                                method = owner.getMethod((String) name[0], int.class);
                                cache.put(-1784019030, method);
                            }
                            result = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break decoding;
                        }
                        mapped[index] = result;
                    }
                    source = mapped;
                }
                // This copies the slice [offset, offset + length). A slice that runs past the
                // table makes arraycopy throw IndexOutOfBoundsException, which then leaves through
                // rethrow.
                char[] chars = new char[length];
                System.arraycopy(source, offset, chars, 0, length);
                if (maskBytes != null) {
                    int counter = seqA + 107;
                    seqB = counter % 128;
                    int parity = counter % 2;
                    char[] decoded = new char[length];
                    cursor.position = 0;
                    char previous = '\0';
                    while (true) {
                        int position = cursor.position;
                        if (position >= length) {
                            break;
                        }
                        // A mask byte of 1 picks one two-argument helper, and any other byte picks
                        // the other. Both helpers get the current character and the previous
                        // decoded one, so each output depends on the one before it. The first
                        // position gets '\0' as its previous character.
                        if (maskBytes[position] == 1) {
                            char current = chars[position];
                            char result;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(1515016456);
                                if (method == null) {
                                    char keyChar = (char) (7653 - (ViewConfiguration.getKeyRepeatTimeout() >> 16));
                                    long uptime = SystemClock.elapsedRealtimeNanos();
                                    Class owner = (Class) ReflectionCache.loadClass(keyChar,
                                            (uptime < 0L ? -1 : uptime == 0L ? 0 : 1) + 36,
                                            KeyEvent.normalizeMetaState(0) + 1932);
                                    byte[] table = nameBytes;
                                    byte first = table[2];
                                    byte third = table[2];
                                    Object[] name = new Object[1];
                                    decodeMethodName(first, (byte) (first - 1), third, name);
                                    String methodName = (String) name[0];
                                    Class[] parameterTypes = new Class[2];
                                    parameterTypes[1] = parameterTypes[0] = int.class;
                                    method = owner.getMethod(methodName, parameterTypes);
                                    cache.put(1515016456, method);
                                }
                                result = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break decoding;
                            }
                            decoded[position] = result;
                        } else {
                            char current = chars[position];
                            char result;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(-1505115199);
                                if (method == null) {
                                    Class owner = (Class) ReflectionCache.loadClass((char) View.combineMeasuredStates(0, 0),
                                            Color.red(0) + 41, TextUtils.lastIndexOf("", '0', 0, 0) + 113);
                                    Class[] parameterTypes = new Class[2];
                                    parameterTypes[1] = parameterTypes[0] = int.class;
                                    method = owner.getMethod("", parameterTypes);
                                    cache.put(-1505115199, method);
                                }
                                result = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break decoding;
                            }
                            decoded[position] = result;
                        }
                        // previous must be read before the helper moves the cursor, because
                        // reading afterwards would take the next, still empty slot of decoded.
                        previous = decoded[cursor.position];
                        // The reflected helper advances the cursor.
                        try {
                            Object[] args = new Object[2];
                            args[1] = cursor;
                            args[0] = cursor;
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-886643250);
                            if (method == null) {
                                long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                                long threadTime = SystemClock.currentThreadTimeMillis();
                                Class owner = (Class) ReflectionCache.loadClass((char) (packedPosition < 0L ? -1
                                        : packedPosition == 0L ? 0 : 1),
                                        54
                                        - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1),
                                        551 - TextUtils.indexOf("", '0', 0, 0));
                                byte first = nameBytes[2];
                                byte second = (byte) (first - 1);
                                Object[] name = new Object[1];
                                decodeMethodName(first, second, (byte) (second + 4), name);
                                method = owner.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-886643250, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break decoding;
                        }
                        int step = seqA + 57;
                        seqB = step % 128;
                        int stepParity = step % 2;
                    }
                    chars = decoded;
                }
                // This rotates left by rotation places. For example, with length 5 and rotation 2,
                // "abcde" copies "ab" to slots 3 and 4 and "cde" to slots 0 to 2, giving "cdeab".
                // A rotation larger than length makes split negative, and arraycopy throws.
                if (rotation > 0) {
                    int counter = seqA + 9;
                    seqB = counter % 128;
                    int parity = counter % 2;
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, chars, split, rotation);
                    System.arraycopy(copy, rotation, chars, 0, split);
                }
                // Which branch runs is decided by the parity of the shared counter. On the branch
                // that adds one to position, each slot takes the mirrored input, so "abc" becomes
                // "cba".
                if (reverse) {
                    int counter = seqB + 103;
                    seqA = counter % 128;
                    int parity = counter % 2;
                    char[] reversed = new char[length];
                    int position = 0;
                    while (true) {
                        cursor.position = position;
                        position = cursor.position;
                        if (position >= length) {
                            break;
                        }
                        int step = seqB + 49;
                        seqA = step % 128;
                        if (step % 2 != 0) {
                            reversed[position] = chars[length * position - 0];
                            position >>= 1;
                            continue;
                        }
                        reversed[position] = chars[length - position - 1];
                        position++;
                    }
                    chars = reversed;
                }
                // Each character is reduced by params[2], the same value as shift, and char
                // arithmetic wraps modulo 65536. For example, 'd' (100) minus 3 gives 'a' (97).
                if (shift > 0) {
                    int counter = seqB + 97;
                    seqA = counter % 128;
                    int parity = counter % 2;
                    int position = 0;
                    while (true) {
                        cursor.position = position;
                        position = cursor.position;
                        if (position >= length) {
                            break;
                        }
                        chars[position] -= params[2];
                        position++;
                    }
                }
                // Callers receive the text through the one-element out array because the method
                // returns nothing.
                out[0] = new String(chars);
                return;
            }
            // Method.invoke wraps a helper's own exception in InvocationTargetException. Throwing
            // its cause passes on the helper's exception itself, and only a failure without a
            // cause is thrown as it was caught.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Builds a method name from the byte table into out[0].
    private static void decodeMethodName(byte size, int start, int base, Object[] out) {
        // The name length is 1 - 2 * size, so only a negative size gives a usable name. For
        // example, size -3 gives 7 bytes.
        int length = 1 - size * 2;
        // The first byte is 110 - base. Each later byte adds the table entry at index, and index
        // begins at start + 5 when the first addition happens.
        int value = 110 - base;
        byte[] table = nameBytes;
        int index = start + 4;
        byte[] result = new byte[length];
        int last = length - 1;
        int position;
        // With no table, the start value is raised by last. A one-byte name then finishes before
        // the table would be read.
        if (table == null) {
            position = 0;
            value = last + value;
        } else {
            position = 0;
        }
        while (true) {
            index++;
            result[position] = (byte) value;
            if (position == last) {
                // This String constructor uses 0 as the high byte of every char. Each byte becomes
                // one char, and a negative byte maps into the range 0x80 to 0xFF.
                out[0] = new String(result, 0);
                return;
            }
            position++;
            value += table[index];
        }
    }

    /**
     * Calling this again resets the table and key to the same fixed contents.
     */
    static void initNameTable() {
        nameBytes = new byte[]{};
        nameKey = 245;
    }

    public final float getX() {
        // Every call updates flagA and flagB from the current counters. Both branches read x, so
        // the counters decide only which path runs and not which value is read.
        int counter = flagA + 101;
        int next = counter % 128;
        flagB = next;
        float value;
        if (counter % 2 != 0) {
            value = this.x;
        } else {
            value = this.x;
            try {
                int trap = 11 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        // The next value of flagA comes from the value just written to flagB plus 19, so the order
        // of the two writes matters to later calls.
        next += 19;
        flagA = next % 128;
        if (next % 2 != 0) {
            try {
                int trap = 31 / 0;
                return value;
            } catch (Throwable e) {
                throw e;
            }
        }
        return value;
    }

    public final float getY() {
        // The counter is read once into current, and both updates to flagB below are derived from
        // that single read.
        int current = flagA;
        int counter = current + 53;
        flagB = counter % 128;
        int parity = counter % 2;
        float value = this.y;
        int next = current + 85;
        flagB = next % 128;
        if (next % 2 != 0) {
            return value;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    @NotNull
    public String toString() {
        // The result is the prefix, then x, the separator, y and ")". Each piece is decoded again
        // on every call and interned, so equal pieces share one String instance.
        int[] prefixParams = {};
        Object[] prefix = new Object[1];
        decrypt(false, prefixParams, "", prefix);
        String start = ((String) prefix[0]).intern();
        float xValue = this.x;
        int[] separatorParams = {};
        Object[] separator = new Object[1];
        decrypt(true, separatorParams, null, separator);
        // Float concatenation uses Float.toString, so 1.5f appears as "1.5" and NaN appears as
        // "NaN".
        String result = start + xValue + ((String) separator[0]).intern() + this.y + ")";
        int counter = flagA + 3;
        flagB = counter % 128;
        if (counter % 2 == 0) {
            try {
                int trap = 27 / 0;
                return result;
            } catch (Throwable e) {
                throw e;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int counter = flagA + 93;
        flagB = counter % 128;
        int parity = counter % 2;
        // The hash is 31 * bits(x) + bits(y), computed with int overflow. For example, Point(1f,
        // 0f) gives 1065353216 * 31 + 0, which wraps to -1333788672.
        int hash = Float.floatToIntBits(this.x) * 31 + Float.floatToIntBits(this.y);
        int next = flagA + 43;
        flagB = next % 128;
        int nextParity = next % 2;
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            int current = flagA;
            int counter = current + 107;
            flagB = counter % 128;
            int parity = counter % 2;
            int next = current + 115;
            flagB = next % 128;
            int nextParity = next % 2;
            return true;
        }
        if (!(other instanceof Point)) {
            return false;
        }
        Point point = (Point) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. This matches
        // the floatToIntBits values in hashCode, so equal points always hash alike.
        if (Float.compare(this.x, point.x) != 0) {
            int counter = flagA + 5;
            flagB = counter % 128;
            int parity = counter % 2;
            return false;
        }
        if (Float.compare(this.y, point.y) != 0) {
            int counter = flagB + 71;
            flagA = counter % 128;
            int parity = counter % 2;
            return false;
        }
        return true;
    }

    /**
     * The cast to T is erased at run time, so the throwable is thrown unchanged. The
     * RuntimeException return type lets callers write "throw rethrow(...)" so the compiler sees
     * that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
