/*
 * Represents an immutable pair of integer screen coordinates with value equality, a hash code and
 * a text form. The text form's prefix and separator are not literals: toString obtains them at run
 * time from decodeString, which transforms a slice of a static character table through static
 * methods it looks up by reflection and caches in ReflectionCache.methodCache. buildString
 * produces the method names for those lookups from keyBytes. Both helpers depend on the static
 * initializer having filled keyBytes and sFlags first.
 */
package com.zenmebex.internal;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Method;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class ScreenPoint {

    /**
     * buildString reads this array as successive increments added to a running byte value.
     */
    private static byte[] keyBytes;
    private static int keyOffset;
    // Counters that only take part in opaque branch checks.
    private static int decodeCounter;
    private static int decodeSeed;
    private static int objectCounter;
    private static int objectSeed;
    // Encoded character table shared by the string decoder.
    private static char[] sFlags;

    /**
     * Gson reads and writes these fields under the JSON keys "x" and "y"; in Java code they are
     * assigned only in the constructor.
     */
    @SerializedName("x")
    private final int x;
    @SerializedName("y")
    private final int y;

    static {
        // This runs before the other assignments in the block, so keyBytes exists before any
        // helper could read it.
        initKeys();
        decodeCounter = 0;
        decodeSeed = 1;
        objectCounter = 0;
        objectSeed = 1;
        sFlags = new char[]{};
    }

    public ScreenPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Two points are equal only when both coordinates match. Any other object, including null,
     * fails the instanceof test; the counter updates on each false path do not change the result.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScreenPoint)) {
            int counter = objectCounter + 19;
            objectSeed = counter % 128;
            return false;
        }
        // The cast is safe because the instanceof check above has already ruled out every other
        // type.
        ScreenPoint that = (ScreenPoint) o;
        if (x != that.x) {
            int counter = objectSeed + 61;
            objectCounter = counter % 128;
            return false;
        }
        if (y != that.y) {
            int counter = objectCounter + 95;
            objectSeed = counter % 128;
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int counter = objectSeed + 1;
        objectCounter = counter % 128;
        // Uses the usual 31-multiplier combination, so equal points hash alike; for example, x=2
        // and y=3 give 31*2+3 = 65.
        int result = x;
        result = 31 * result + y;
        int check = objectSeed + 31;
        objectCounter = check % 128;
        if (check % 2 == 0) {
            return result;
        }
        throw null;
    }

    @NotNull
    @Override
    public String toString() {
        // Each decoded piece is passed back through a one-element Object array, because
        // decodeString returns void and writes its result into ret[0].
        int[] prefixKey = {};
        Object[] prefixHolder = new Object[1];
        decodeString(false, prefixKey, "", prefixHolder);
        String prefix = ((String) prefixHolder[0]).intern();
        int[] separatorKey = {};
        Object[] separatorHolder = new Object[1];
        decodeString(false, separatorKey, "", separatorHolder);
        // The result is the prefix, then x, then the separator, then y; the trailing empty literal
        // does not change it.
        String result = prefix + x + ((String) separatorHolder[0]).intern() + y + "";
        int counter = objectCounter + 103;
        objectSeed = counter % 128;
        return result;
    }

    // Builds a string from a slice of the character table, transformed by reflective helpers.
    private static void decodeString(boolean z, int[] iArr, String str, Object[] ret) {
        // Every failure in this method, whether checked or unchecked, reaches the outer catch and
        // is rethrown unchanged through sneakyThrow.
        try {
            byte[] cache = null;
            if (str != null) {
                decodeCounter = (decodeSeed + 19) % 128;
                cache = str.getBytes("");
                decodeCounter = (decodeSeed + 41) % 128;
            }
            DecodeState state = new DecodeState();
            // iArr holds four values: the start index of the slice, its length, a per-character
            // amount subtracted at the end, and a rotation count. The array must have at least
            // four elements.
            int k = iArr[0], f = iArr[1], g = iArr[2], s = iArr[3];
            char[] t = sFlags;
            // Before slicing, each table character is mapped one by one through a reflective
            // single-argument method.
            if (t != null) {
                int p = t.length;
                char[] srcTable = new char[p];
                decodeCounter = (decodeSeed + 11) % 128;
                for (int n = 0; n < p; n++) {
                    char decoded;
                    try {
                        Object[] args = {(int) t[n]};
                        // The Method is looked up once and stored under a fixed integer key, so
                        // later characters and later calls skip the class loading and getMethod
                        // work.
                        Map methods = ReflectionCache.methodCache;
                        Object method = methods.get(-1784019030);
                        if (method == null) {
                            long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                            Class target = (Class) ReflectionCache.loadClass(
                                    (char) (-1 - Long.compare(packedPositionForChild, 0L)),
                                    KeyEvent.keyCodeFromString("") + 41,
                                    (ViewConfiguration.getTapTimeout() >> 16) + 2802);
                            Object[] nameHolder = new Object[1];
                            buildString(0, 0, (byte) 1, nameHolder);
                            method = target.getMethod((String) nameHolder[0], int.class);
                            methods.put(-1784019030, method);
                        }
                        decoded = (Character) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        // Reflection wraps exceptions thrown by the target in
                        // InvocationTargetException; rethrowing the cause surfaces the original
                        // exception instead of the wrapper.
                        Throwable cause = e.getCause();
                        throw cause != null ? cause : e;
                    }
                    srcTable[n] = decoded;
                }
                t = srcTable;
            }
            // System.arraycopy throws if the start plus the length runs past the table, so iArr
            // must describe a range inside sFlags.
            char[] dest = new char[f];
            System.arraycopy(t, k, dest, 0, f);
            // This pass runs only when str was given. For each position, the byte at the same
            // index in its bytes selects one of two reflective two-argument transforms.
            if (cache != null) {
                char[] original = new char[f];
                state.position = 0;
                char c = '\0';
                while (state.position < f) {
                    int index = state.position;
                    decodeCounter = (decodeSeed + 55) % 128;
                    if (cache[index] == 1) {
                        decodeSeed = (decodeCounter + 31) % 128;
                        char decoded;
                        try {
                            Object[] args = new Object[2];
                            // The second argument is the previous output character, or '\0' for
                            // the first, so each result depends on the one before it.
                            args[1] = (int) c;
                            args[0] = (int) dest[index];
                            Map methods = ReflectionCache.methodCache;
                            Object method = methods.get(1515016456);
                            if (method == null) {
                                Class target = (Class) ReflectionCache.loadClass(
                                        (char) (View.MeasureSpec.getSize(0) + 7653),
                                        View.combineMeasuredStates(0, 0) + 37,
                                        1931 - TextUtils.lastIndexOf("", '0'));
                                Object[] nameHolder = new Object[1];
                                buildString(0, 0, (byte) 3, nameHolder);
                                method = target.getMethod((String) nameHolder[0], int.class, int.class);
                                methods.put(1515016456, method);
                            }
                            decoded = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            throw cause != null ? cause : e;
                        }
                        original[index] = decoded;
                    } else {
                        char decoded;
                        try {
                            Object[] args = new Object[2];
                            args[1] = (int) c;
                            args[0] = (int) dest[index];
                            Map methods = ReflectionCache.methodCache;
                            Object method = methods.get(-1505115199);
                            if (method == null) {
                                Class target = (Class) ReflectionCache.loadClass(
                                        (char) (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                        Long.compare(ViewConfiguration.getGlobalActionKeyTimeout(), 0L) + 40,
                                        (ViewConfiguration.getFadingEdgeLength() >> 16) + 112);
                                method = target.getMethod("", int.class, int.class);
                                methods.put(-1505115199, method);
                            }
                            decoded = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            throw cause != null ? cause : e;
                        }
                        original[index] = decoded;
                        decodeSeed = (decodeCounter + 109) % 128;
                    }
                    // Records this position's output so the next iteration can pass it as the
                    // chaining character.
                    c = original[state.position];
                    // Nothing else in this loop changes state.position, so the loop ends only if
                    // this reflective call, which receives the shared state, changes it.
                    try {
                        Object[] args = new Object[2];
                        args[1] = state;
                        args[0] = state;
                        Map methods = ReflectionCache.methodCache;
                        Object method = methods.get(-886643250);
                        if (method == null) {
                            Class target = (Class) ReflectionCache.loadClass(
                                    (char) (-16777216 - Color.rgb(0, 0, 0)),
                                    53 - (ViewConfiguration.getMinimumFlingVelocity() >> 16),
                                    552 - Long.compare(ExpandableListView.getPackedPositionForGroup(0), 0L));
                            Object[] nameHolder = new Object[1];
                            buildString(0, 0, (byte) 0, nameHolder);
                            method = target.getMethod((String) nameHolder[0], Object.class, Object.class);
                            methods.put(-886643250, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        throw cause != null ? cause : e;
                    }
                }
                dest = original;
            }
            // Rotates left by s. For example, with f=5 and s=2, "abcde" becomes "cdeab", because
            // the first s characters move to the end.
            if (!(s <= 0)) {
                char[] tmp = new char[f];
                System.arraycopy(dest, 0, tmp, 0, f);
                System.arraycopy(tmp, 0, dest, f - s, s);
                System.arraycopy(tmp, s, dest, 0, f - s);
            }
            if (z) {
                char[] tmp = new char[f];
                state.position = 0;
                while (state.position < f) {
                    int counter = decodeSeed + 81;
                    decodeCounter = counter % 128;
                    if (counter % 2 != 0) {
                        tmp[state.position] = dest[f / state.position - 1];
                    } else {
                        tmp[state.position] = dest[f - state.position - 1];
                        state.position++;
                    }
                }
                dest = tmp;
            }
            // Lowers every character by iArr[2]; for example, with 3, 'd' (100) becomes 'a' (97).
            if (g > 0) {
                for (state.position = 0; state.position < f; state.position++) {
                    dest[state.position] = (char) (dest[state.position] - iArr[2]);
                }
            }
            // The finished characters are handed to the caller through ret[0] rather than
            // returned.
            ret[0] = new String(dest);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void buildString(int i, int i2, byte b, Object[] ret) {
        // The output has i2*2+1 bytes. The first byte is b+107, and each later byte is the
        // previous one plus keyBytes[k], with k starting at 4-2*i. With i2=0, as in every call
        // here, only the first byte is produced and keyBytes is never read.
        int j = b + 107;
        byte[] cache = keyBytes;
        int k = 4 - i * 2;
        int length = i2 * 2 + 1;
        byte[] data = new byte[length];
        int l = 0;
        // When the key array is missing, the start index and the first value are shifted instead.
        if (cache == null) {
            k++;
            j = length + j;
        }
        while (true) {
            int next = l + 1;
            data[l] = (byte) j;
            // The loop stops as soon as the requested number of bytes has been written.
            if (next == length) {
                // The constructor taking a high byte of 0 turns each byte into a char whose upper
                // eight bits are zero.
                ret[0] = new String(data, 0);
                return;
            }
            j = cache[k] + j;
            k++;
            l = next;
        }
    }

    /**
     * Called first from the static initializer so the key bytes exist before any decoding.
     */
    private static void initKeys() {
        keyBytes = new byte[]{};
        keyOffset = 216;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
