/*
 * Holds two byte counts that Gson serializes under the keys total_ram and total_storage, and
 * compares and hashes them by value. toString builds its text from two pieces that decode produces
 * at call time. decode offsets each source char by a key, passes it through a method looked up
 * reflectively and cached in ReflectionCache.methodCache, then rotates and optionally reverses the
 * result. decodeName builds those method names from nameBytes, so the static initializer runs
 * initNameTable before any decode call. The static counters feed branch tests in equals, hashCode,
 * toString and decode.
 */
package com.zenmebex.internal;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Method;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class DeviceMemoryInfo {

    // Lookup table for decodeName; empty once initNameTable has run
    private static byte[] nameBytes = null;
    private static int nameSeed = 0;

    /**
     * decode reads decodeCounter and writes decodeCounterNext, but the computed parities are never
     * used, so these values do not change what decode returns.
     */
    private static int decodeCounter;
    private static int decodeCounterNext;
    /**
     * Read and written by equals, hashCode and toString; the parity rule described at equals keeps
     * their branch outcomes fixed.
     */
    private static int flowCounter;
    private static int flowCounterNext;
    /**
     * Passed with every character as the second int argument to the per-character method in
     * decode; it is set only in the static initializer.
     */
    private static int charKey;

    /**
     * Holds the first constructor argument unchanged; Gson reads and writes it under the key
     * total_ram.
     */
    @SerializedName("total_ram")
    private final long availRamBytes;

    @SerializedName("total_storage")
    private final long availStorBytes;

    static {
        // Runs before the counters are set so that nameBytes is already an empty, non-null array
        // when decodeName is first reached.
        initNameTable();
        decodeCounter = 0;
        decodeCounterNext = 1;
        flowCounter = 0;
        flowCounterNext = 1;
        charKey = 1880454081;
    }

    /**
     * No range check is made, so zero or negative counts are stored as given.
     */
    public DeviceMemoryInfo(long availRamBytes, long availStorBytes) {
        this.availRamBytes = availRamBytes;
        this.availStorBytes = availStorBytes;
    }

    // Decodes an obfuscated string: each char is offset by key and transformed through a
    // reflectively loaded method, then the result is rotated by shift and optionally reversed.
    private static void decode(String encoded, boolean reverse, int length, int key, int shift, Object[] out) {
        try {
            // A non-null encoded becomes its char array; a null encoded stays null, so the first
            // read of source throws when length is above zero.
            char[] source = (char[]) ((encoded != null ? 52 : 10) != 10 ? encoded.toCharArray() : encoded);
            DecodeState state = new DecodeState();
            // Sized exactly by length, so source must hold at least length chars because index
            // runs from 0 to length - 1 over it.
            char[] result = new char[length];
            state.index = 0;
            Throwable error;
            // No line in this method increments state.index; each pass depends on the method
            // invoked with state to move on to the next char.
            decodeLoop: while (true) {
                int index = state.index;
                if ((index < length ? 51 : 52) == 52) {
                    // Rotates left by shift using a copy: the first shift chars go to the end and
                    // the rest move to the front. For example, abcde with shift 2 becomes cdeab.
                    // shift must not exceed length, or System.arraycopy throws.
                    if (shift > 0) {
                        int counter = decodeCounter + 107;
                        decodeCounterNext = counter % 128;
                        int parity = counter % 2;
                        state.shift = shift;
                        char[] copy = new char[length];
                        System.arraycopy(result, 0, copy, 0, length);
                        int tailShift = state.shift;
                        System.arraycopy(copy, 0, result, length - tailShift, tailShift);
                        int headShift = state.shift;
                        System.arraycopy(copy, headShift, result, 0, length - headShift);
                        int nextCounter = decodeCounter + 85;
                        decodeCounterNext = nextCounter % 128;
                        int nextParity = nextCounter % 2;
                    }
                    // Builds a mirrored array, so cdeab becomes baedc. This loop also depends on
                    // the invoked state method to advance state.index from 0.
                    if (reverse) {
                        char[] reversed = new char[length];
                        state.index = 0;
                        while (true) {
                            int reverseIndex = state.index;
                            if ((reverseIndex < length ? 31 : 18) != 31) {
                                result = reversed;
                                break;
                            }
                            reversed[reverseIndex] = result[length - reverseIndex - 1];
                            try {
                                Object[] args = new Object[2];
                                args[1] = state;
                                args[0] = state;
                                // Method handles are cached under fixed int keys, so the class
                                // load and the name lookup run only when the key is missing from
                                // the map.
                                Map methods = ReflectionCache.methodCache;
                                Object method = methods.get(755709374);
                                if (method == null) {
                                    Class type = (Class) ReflectionCache.loadClass((char) ((ViewConfiguration.getKeyRepeatDelay()
                                            >> 16) + 40374), (ViewConfiguration.getEdgeSlop() >> 16) + 42,
                                            1157 - TextUtils.indexOf("", '0', 0, 0));
                                    byte offsetSeed = (byte) 0;
                                    byte valueSeed = (byte) offsetSeed;
                                    Object[] name = new Object[1];
                                    decodeName(offsetSeed, valueSeed, (byte) valueSeed, name);
                                    method = type.getMethod((String) name[0], Object.class, Object.class);
                                    methods.put(755709374, method);
                                }
                                ((Method) method).invoke(null, args);
                            } catch (Throwable th) {
                                // Any failure leaves the outer loop and keeps the throwable for
                                // the rethrow below.
                                error = th;
                                break decodeLoop;
                            }
                        }
                    }
                    out[0] = new String(result);
                    return;
                }
                // Adds key to the source char and narrows the sum to char, so it wraps modulo
                // 65536. For example, source 97 with key 3 gives 100 before the reflective
                // transform.
                result[index] = (char) (key + (state.current = source[index]));
                char current = result[index];
                int currentKey = charKey;
                Map methods;
                char decoded;
                try {
                    Object[] args = new Object[2];
                    args[1] = currentKey;
                    args[0] = (int) current;
                    methods = ReflectionCache.methodCache;
                    Object method = methods.get(1872778960);
                    if (method == null) {
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        char classSeed = (char) (34359 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1));
                        int classLength = KeyEvent.keyCodeFromString("") + 41;
                        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                        Class type = (Class) ReflectionCache.loadClass(classSeed, classLength,
                                2568 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1));
                        byte offsetSeed = (byte) 0;
                        byte valueSeed = (byte) (offsetSeed + 1);
                        Object[] name = new Object[1];
                        decodeName(offsetSeed, valueSeed, (byte) (valueSeed - 1), name);
                        String methodName = (String) name[0];
                        Class[] parameterTypes = new Class[2];
                        parameterTypes[1] = parameterTypes[0] = int.class;
                        method = type.getMethod(methodName, parameterTypes);
                        methods.put(1872778960, method);
                    }
                    // The cast requires a Character result; any other return type throws
                    // ClassCastException, which the catch below records.
                    decoded = (Character) ((Method) method).invoke(null, args);
                } catch (Throwable th) {
                    error = th;
                    break;
                }
                result[index] = decoded;
                try {
                    Object[] args = new Object[2];
                    args[1] = state;
                    args[0] = state;
                    // Uses the same map and key as the reversal loop, so whichever path runs first
                    // caches the state method for the other.
                    Object method = methods.get(755709374);
                    if (method == null) {
                        char classSeed = (char) ((byte) KeyEvent.getModifierMetaStateMask() + 40375);
                        int classLength = 42 - (ViewConfiguration.getWindowTouchSlop() >> 8);
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        Class type = (Class) ReflectionCache.loadClass(classSeed, classLength,
                                1159 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1));
                        byte offsetSeed = (byte) 0;
                        byte valueSeed = (byte) offsetSeed;
                        Object[] name = new Object[1];
                        decodeName(offsetSeed, valueSeed, (byte) valueSeed, name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        methods.put(755709374, method);
                    }
                    ((Method) method).invoke(null, args);
                    continue;
                } catch (Throwable th) {
                    error = th;
                }
                // Reached only when the state-advancing call threw.
                break;
            }
            // Prefers the cause, which unwraps the InvocationTargetException from Method.invoke so
            // the exception of the invoked code surfaces.
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Builds a short method name from the lookup table
    private static void decodeName(byte offsetSeed, byte valueSeed, int lengthSeed, Object[] out) {
        int position = offsetSeed * 3 + 4;
        int value = 121 - valueSeed;
        byte[] table = nameBytes;
        // size is 1 - 2 * lengthSeed, which is always odd. A lengthSeed of 0 gives one byte, and a
        // positive lengthSeed gives a negative size, which makes the allocation throw.
        int size = 1 - lengthSeed * 2;
        byte[] bytes = new byte[size];
        int written;
        // A null table shifts the start position by one and adds position to value; once
        // initNameTable has run, the else path is taken.
        if (table == null) {
            int nextPosition = position;
            nextPosition++;
            written = 0;
            value = position + value;
            position = nextPosition;
        } else {
            written = 0;
        }
        // Writes value, stops after size bytes, and otherwise adds the next table byte as a delta.
        // With size 1 the table is never read, so the empty table is sufficient for the calls in
        // decode.
        while (true) {
            int count = written + 1;
            bytes[written] = (byte) value;
            if (count == size) {
                // The hibyte constructor with 0 maps each byte to a char holding that byte as its
                // low eight bits, with no charset involved.
                out[0] = new String(bytes, 0);
                return;
            }
            byte delta = table[position];
            position++;
            written = count;
            value = delta + value;
        }
    }

    static void initNameTable() {
        nameBytes = new byte[]{};
        nameSeed = 80;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Covers null as well as foreign types, since instanceof is false for null.
        if ((!(obj instanceof DeviceMemoryInfo) ? 0 : 1) != 1) {
            int counter = flowCounter + 7;
            flowCounterNext = counter % 128;
            int parity = counter % 2;
            return false;
        }
        DeviceMemoryInfo other = (DeviceMemoryInfo) obj;
        if (this.availRamBytes != other.availRamBytes) {
            return false;
        }
        if (this.availStorBytes != other.availStorBytes) {
            return false;
        }
        // flowCounter is written only in hashCode, as odd flowCounterNext plus 53 modulo 128, so
        // it stays even, while every write to flowCounterNext adds an odd number to flowCounter.
        // counter is therefore odd and true is returned; for example, 0 + 79 = 79.
        int counter = flowCounter + 79;
        flowCounterNext = counter % 128;
        if ((counter % 2 == 0 ? 71 : 48) == 48) {
            return true;
        }
        throw null;
    }

    @Override
    public int hashCode() {
        int counter = flowCounterNext + 53;
        flowCounter = counter % 128;
        int parity = counter % 2;
        // Combines the counts as 31 * hash(ram) + hash(storage), consistent with equals comparing
        // both fields. For example, ram 1 and storage 2 give 31 * 1 + 2 = 33.
        int hashCode = Long.hashCode(this.availRamBytes) * 31 + Long.hashCode(this.availStorBytes);
        int nextCounter = flowCounter + 113;
        flowCounterNext = nextCounter % 128;
        // flowCounter was just set to an even value, so nextCounter is odd and the plain return is
        // taken.
        if ((nextCounter % 2 == 0 ? 71 : 79) != 79) {
            int trap = 25 / 0;
            return hashCode;
        }
        return hashCode;
    }

    @Override
    @NotNull
    public String toString() {
        // Lengths, keys and shifts for both text pieces come from platform values, and each call
        // repeats the decode work before interning the results.
        int prefixLength = (ViewConfiguration.getTapTimeout() >> 16) + 20;
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        int prefixKey = 273 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1);
        int prefixShift = 12 - TextUtils.indexOf("", '0');
        Object[] objArr = new Object[1];
        decode("", false, prefixLength, prefixKey, prefixShift, objArr);
        String prefix = ((String) objArr[0]).intern();
        long ram = this.availRamBytes;
        int separatorLength = TextUtils.indexOf("", "") + 15;
        int separatorKey = 268 - (ViewConfiguration.getEdgeSlop() >> 16);
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        int separatorShift = (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 11;
        Object[] objArr2 = new Object[1];
        decode("", false, separatorLength, separatorKey, separatorShift, objArr2);
        // Concatenates the prefix, RAM count, separator and storage count in that order; the
        // trailing empty string adds nothing.
        String str = prefix + ram + ((String) objArr2[0]).intern() + this.availStorBytes + "";
        int counter = flowCounter + 41;
        flowCounterNext = counter % 128;
        // By the parity rule at equals, counter is odd here, so the plain return is taken.
        if ((counter % 2 == 0 ? 95 : 36) != 36) {
            int trap = 13 / 0;
            return str;
        }
        return str;
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, propagates without a
     * throws clause; the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
