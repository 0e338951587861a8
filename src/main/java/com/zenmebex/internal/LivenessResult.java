/*
 * Decodes four strings once at class load, keeps them interned in static fields, then sets enabled
 * to TRUE. The static block fills encodedBytes and seed first and resets the four counters. For
 * each string it computes a key from a framework query plus a constant and calls decryptString.
 * decryptString passes each input char and a shared RunningAnalysis to a reflectively found helper
 * that returns a long, mixes that long with seed, and calls a second helper to move on; a final
 * pass turns the longs into chars. Both helpers are found through ReflectionCache, named by
 * decodeBytes and cached in ReflectionCache.methodCache, so the lookup cost is paid on first use.
 */
package com.zenmebex.internal;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;
import java.util.Map;

public final class LivenessResult {

    /**
     * Byte table that decodeBytes steps through to rebuild helper method names; initKeys fills it
     * before any name is built.
     */
    private static byte[] encodedBytes = null;
    private static int keyOffset = 0;

    /**
     * Mixed into every decoded value, by XOR or by addition depending on the branch taken;
     * initSeed sets it before the first decryptString call.
     */
    private static long seed = 0L;

    /**
     * Static counters that decryptString and the static block update; stateA, stateB and cursor
     * are always stored modulo 128, and the parity of stateB + 1 picks the mixing branch, so a
     * call's result depends on how many calls came before it.
     */
    private static int stateA;
    private static int stateB;
    private static int phase;
    private static int cursor;

    /**
     * Hold the four decoded strings, interned so that equal strings elsewhere share one instance.
     */
    private static String nameOne;
    private static String nameTwo;
    private static String nameThree;
    private static String nameFour;

    /**
     * Assigned as the static block's last normal step, so it is set only after all four names
     * decode without throwing.
     */
    public static final Boolean enabled;

    static {
        // Order matters: encodedBytes must exist before decryptString asks decodeBytes for a
        // helper name, and seed (set by initSeed below) must be set before any value is mixed.
        initKeys();
        int zero = 0;
        stateA = 0;
        // stateB starts at 1, so the first decryptString computes step 68, which is even and
        // enters the decoding path.
        stateB = 1;
        phase = 0;
        cursor = 1;
        initSeed();
        // Thread priority lies in -20..19, so (priority + 20) >> 6 is 0 and the key works out to
        // 28493.
        int firstKey = 28493 - (android.os.Process.getThreadPriority(0) + 20 >> 6);
        Object[] firstResult = new Object[1];
        decryptString("", firstKey, firstResult);
        // decryptString leaves its result in slot 0 of the array it is given, which is why each
        // call gets a fresh one-element Object[].
        nameOne = ((String) firstResult[0]).intern();
        // With all-zero arguments resolveSizeAndState returns 0, giving key 54287.
        int secondKey = 54287 - View.resolveSizeAndState(0, 0, 0);
        Object[] secondResult = new Object[1];
        decryptString("", secondKey, secondResult);
        nameTwo = ((String) secondResult[0]).intern();
        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        // complexToFraction of 0 is 0.0, so the sign term is 0 and the key is 28069.
        int thirdKey = (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 28069;
        Object[] thirdResult = new Object[1];
        decryptString("", thirdKey, thirdResult);
        nameThree = ((String) thirdResult[0]).intern();
        // Any scroll bar size under 256 shifts to 0, leaving key 60539.
        int fourthKey = (ViewConfiguration.getScrollBarSize() >> 8) + 60539;
        Object[] fourthResult = new Object[1];
        decryptString("",
                fourthKey, fourthResult);
        nameFour = ((String) fourthResult[0]).intern();
        enabled = Boolean.TRUE;
        // phase is 0 here, so next is 5 and cursor becomes 5; the odd value skips the branch
        // below.
        int next = phase + 5;
        cursor = next % 128;
        if ((next % 2 == 0 ? 1 : zero) == 1) {
            try {
                throw null;
            } catch (Throwable thrown) {
                throw thrown;
            }
        }
    }

    static void initSeed() {
        seed = -3426211082275669867L;
    }

    static void initKeys() {
        encodedBytes = new byte[] {};
        keyOffset = 244;
    }

    // Decodes an obfuscated string through reflectively resolved helpers and stores it in mapping[0].
    private static void decryptString(String input, int keyIndex, Object[] mapping) {
        try {
            // Each call advances the shared counters: with stateB at 1, step is 68, stateA becomes
            // 68 and the even result selects the decoding path.
            int step = stateB + 67;
            stateA = step % 128;
            if (step % 2 == 0) {
                Object source;
                // A null input leaves source null, so chars.length below throws
                // NullPointerException, which the outer catch passes to rethrow.
                if (input != null) {
                    source = input.toCharArray();
                    int nextStep = stateA + 63;
                    // Continuing the example, nextStep is 131 and stateB becomes 3.
                    stateB = nextStep % 128;
                    int parity = nextStep % 2;
                } else {
                    source = input;
                }
                char[] chars = (char[]) source;
                // One RunningAnalysis carries the key and the read position for both helpers; they
                // receive it as their Object arguments, so any progress they record lives there.
                RunningAnalysis analysis = new RunningAnalysis();
                analysis.key = keyIndex;
                int length = chars.length;
                long[] values = new long[length];
                // Nothing in this method increments analysis.index after this; both loops rely on
                // the helper cached under 95116605, which receives the analysis object, to move it
                // on.
                analysis.index = 0;
                Throwable error;
                while (true) {
                    int index = analysis.index;
                    // The ternary is compared to 1, so this tests index >= chars.length: once
                    // every char has a value, the method switches to the output pass.
                    if ((index < chars.length ? 0 : 1) == 1) {
                        char[] decoded = new char[length];
                        // The output pass restarts analysis.index at 0 and walks values again with
                        // the same advancing helper.
                        analysis.index = 0;
                        while (true) {
                            int position = analysis.index;
                            if ((position < chars.length ? 0 : 1) == 1) {
                                mapping[0] = new String(decoded);
                                return;
                            }
                            // Narrowing long to int to char keeps only the low 16 bits of each
                            // mixed value.
                            decoded[position] = (char) (int) values[position];
                            try {
                                Object[] args = new Object[2];
                                args[1] = analysis;
                                args[0] = analysis;
                                Map methods = ReflectionCache.methodCache;
                                // Method objects are cached by integer key, so getMethod runs only
                                // on the first miss; every lookup site for 95116605 requests the
                                // same two-Object signature.
                                Object method = methods.get(95116605);
                                if (method == null) {
                                    // Each framework value is shifted right by 16, so for values
                                    // below 65536 the arguments reduce to 0, 43 and 682, matching
                                    // the 43 and 682 the other 95116605 sites compute when their
                                    // time values are positive.
                                    Class type = (Class) ReflectionCache.loadClass((char) (ViewConfiguration.getKeyRepeatTimeout()
                                            >> 16), (ViewConfiguration.getKeyRepeatDelay() >> 16) + 43,
                                            (ViewConfiguration.getScrollDefaultDelay() >> 16) + 682);
                                    byte start = (byte) 0;
                                    byte offset = (byte) start;
                                    Object[] name = new Object[1];
                                    // Count and offset are both 0, so decodeBytes builds a
                                    // one-byte buffer and the name comes from the starting value
                                    // alone.
                                    decodeBytes(start, offset, (byte) offset, name);
                                    method = type.getMethod((String) name[0], Object.class, Object.class);
                                    methods.put(95116605, method);
                                }
                                ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                // A failure in the output pass leaves this inner loop, and the
                                // break below then leaves the outer loop with error set.
                                error = thrown;
                                break;
                            }
                        }
                        break;
                    }
                    // Continuing the example, stateB 3 gives round 4, which is even, so the XOR
                    // branch runs; stateB is not changed inside the loop, so every char of one
                    // call takes the same branch.
                    int round = stateB + 1;
                    stateA = round % 128;
                    if ((round % 2 != 0 ? 0 : 1) != 0) {
                        char current = chars[index];
                        Map methods;
                        long value;
                        try {
                            Object[] args = new Object[3];
                            args[2] = analysis;
                            args[1] = analysis;
                            // The char is passed widened to int, and the analysis object fills
                            // both remaining slots; the helper returns a boxed Long.
                            args[0] = (int) current;
                            methods = ReflectionCache.methodCache;
                            Object method = methods.get(-386325545);
                            if (method == null) {
                                // The else branch builds its loadClass arguments from other calls
                                // but caches under the same key, so whichever branch misses first
                                // fixes the Method that both use afterwards.
                                Class type = (Class) ReflectionCache.loadClass((char) (android.os.Process.myTid() >> 22),
                                        40 - android.os.Process.getGidForName(""),
                                        ImageFormat.getBitsPerPixel(0) + 2527);
                                // start is 1 here instead of 0, so decodeBytes yields a different
                                // name than at the 95116605 sites while count and offset stay 0.
                                byte start = (byte) 1;
                                byte offset = (byte) (start - 1);
                                Object[] name = new Object[1];
                                decodeBytes(start, offset, (byte) offset, name);
                                method = type.getMethod((String) name[0], int.class, Object.class, Object.class);
                                methods.put(-386325545, method);
                            }
                            value = (Long) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            error = thrown;
                            break;
                        }
                        // XOR with the mask seed ^ 0x377f92c533f0b6ccL is reversible: applying the
                        // same mask again restores the helper's long.
                        values[index] = value ^ (seed ^ 0x377f92c533f0b6ccL);
                        try {
                            Object[] args = new Object[2];
                            args[1] = analysis;
                            args[0] = analysis;
                            Object method = methods.get(95116605);
                            if (method == null) {
                                char selector = (char) View.MeasureSpec.makeMeasureSpec(0, 0);
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                Class type = (Class) ReflectionCache.loadClass(selector,
                                        44 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1),
                                        Color.argb(0, 0, 0, 0) + 682);
                                byte start = (byte) 0;
                                byte offset = (byte) start;
                                Object[] name = new Object[1];
                                decodeBytes(start, offset, (byte) offset, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                methods.put(95116605, method);
                            }
                            ((Method) method).invoke(null, args);
                            // Jumps back to the top with whatever index the helper left in
                            // analysis.index.
                            continue;
                        } catch (Throwable thrown) {
                            error = thrown;
                        }
                    } else {
                        char current = chars[index];
                        Map methods;
                        long value;
                        try {
                            Object[] args = new Object[3];
                            args[2] = analysis;
                            args[1] = analysis;
                            args[0] = (int) current;
                            methods = ReflectionCache.methodCache;
                            Object method = methods.get(-386325545);
                            if (method == null) {
                                char selector = (char) (ViewConfiguration.getTapTimeout() >> 16);
                                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                                Class type = (Class) ReflectionCache.loadClass(selector,
                                        42 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1),
                                        (ViewConfiguration.getPressedStateDuration() >> 16) + 2526);
                                byte start = (byte) 1;
                                byte offset = (byte) (start - 1);
                                Object[] name = new Object[1];
                                decodeBytes(start, offset, (byte) offset, name);
                                method = type.getMethod((String) name[0], int.class, Object.class, Object.class);
                                methods.put(-386325545, method);
                            }
                            value = (Long) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            error = thrown;
                            break;
                        }
                        // seed has a smaller magnitude than the divisor, and Java's % keeps the
                        // dividend's sign, so seed % 3999076369805915852L equals seed and this
                        // adds seed to the helper's long.
                        values[index] = value + seed % 3999076369805915852L;
                        try {
                            Object[] args = new Object[2];
                            args[1] = analysis;
                            args[0] = analysis;
                            Object method = methods.get(95116605);
                            if (method == null) {
                                char selector = (char) TextUtils.getOffsetAfter("", 0);
                                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                                Class type = (Class) ReflectionCache.loadClass(selector,
                                        44 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1),
                                        Color.red(0) + 682);
                                byte start = (byte) 0;
                                byte offset = (byte) start;
                                Object[] name = new Object[1];
                                decodeBytes(start, offset, (byte) offset, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                methods.put(95116605, method);
                            }
                            ((Method) method).invoke(null, args);
                            continue;
                        } catch (Throwable thrown) {
                            error = thrown;
                        }
                    }
                    // Reached only when the advancing helper threw; a failure in the value helper
                    // has already broken out of the loop.
                    break;
                }
                // Method.invoke wraps a helper's exception in InvocationTargetException, so the
                // cause is rethrown when present to surface the helper's own error.
                Throwable cause = error.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw error;
            }
            try {
                throw null;
            } catch (Throwable thrown) {
                throw thrown;
            }
        } catch (Throwable undeclared) {
            // rethrow lets checked Throwables leave this method without a throws clause.
            throw rethrow(undeclared);
        }
    }

    // Rebuilds a helper method name from encodedBytes and stores it in mapping[0].
    private static void decodeBytes(byte start, int count, byte offset, Object[] mapping) {
        byte[] source = encodedBytes;
        // length is 1 - 3 * count: count 0 gives a single byte, count -k gives 3k + 1, and a
        // positive count makes new byte[] throw NegativeArraySizeException.
        int length = 1 - count * 3;
        int value = start * 3 + 98;
        int position = 4 - offset * 3;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int index;
        // A null table mirrors the starting value about the last index and starts reading one slot
        // later.
        if (source == null) {
            value = -value + last;
            index = 0;
            position++;
        } else {
            index = 0;
        }
        while (true) {
            // Each later byte is the previous value minus the next table entry, so the table holds
            // differences rather than the bytes themselves.
            decoded[index] = (byte) value;
            if (index == last) {
                // This constructor uses 0 as the high byte of each char, mapping every byte to a
                // char in 0..255.
                mapping[0] = new String(decoded, 0);
                return;
            }
            index++;
            value = -source[position] + value;
            position++;
        }
    }

    /**
     * T is erased, so the cast is unchecked and the original Throwable is thrown unchanged; the
     * RuntimeException return type lets callers write throw rethrow(e) as a statement that ends
     * the path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
