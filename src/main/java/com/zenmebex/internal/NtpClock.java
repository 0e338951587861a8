/*
 * Gets the difference between an NTP server's clock and this device's clock, in milliseconds.
 * getNtpTime picks a random host from a fixed list and calls queryServer. queryServer sends a
 * 48-byte client packet to UDP port 123, using writeTimestamp and writeInt to fill it. It parses
 * the reply with readTimestamp and readUnsignedInt, checks it in checkResponse, and computes the
 * offset. The host names and error messages are produced at run time by decryptString. Many
 * methods step the shared static counters counter and counterB modulo 128, and several branches
 * depend on whether a stepped value is odd or even.
 */
package com.zenmebex.internal;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.random.Random;

import org.jetbrains.annotations.NotNull;

public final class NtpClock {

    /**
     * Byte deltas that decodeString adds one by one to build a string, set by initStringData.
     */
    private static byte[] stringData;
    private static int stringOffset;
    /**
     * Key mixed into every decryptString call, both through CharShuffler.shuffle and as an
     * argument to the reflective decoder; initKey must set it before the first decryption.
     */
    private static long xorKey;
    /**
     * Last offset returned by getNtpTime; it stays at the field default of 0 until a query
     * succeeds.
     */
    private static long cachedTime;
    /**
     * cursor and cursorStep are stepped only by decryptString; counter and counterB are stepped by
     * the NTP helpers.
     */
    private static int cursor;
    private static int cursorStep;
    private static int counter;
    private static int counterB;

    /**
     * All other members are static; this single instance is built in the static initialiser.
     */
    @NotNull
    public static final NtpClock INSTANCE;

    // Hosts queried on the NTP port
    @NotNull
    private static final List<String> names;

    static {
        // Both init calls must come before the decryptString calls below, which read xorKey.
        initStringData();
        int zero = 0;
        cursor = 0;
        cursorStep = 1;
        counter = 0;
        counterB = 1;
        initKey();
        INSTANCE = new NtpClock();
        String[] hosts = new String[4];
        int seed = 1 - (ViewConfiguration.getJumpTapTimeout() >> 16);
        Object[] result = new Object[1];
        // Each host name is decrypted with a seed taken from a platform call and interned;
        // result[0] carries the output because the method returns void.
        decryptString("",
                seed, result);
        hosts[0] = ((String) result[0]).intern();
        int seed1 = 1 - Color.alpha(0);
        Object[] result1 = new Object[1];
        decryptString("",
                seed1, result1);
        hosts[1] = ((String) result1[0]).intern();
        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
        int seed2 = currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1;
        Object[] result2 = new Object[1];
        decryptString("",
                seed2, result2);
        hosts[2] = ((String) result2[0]).intern();
        long uptimeMillis = SystemClock.uptimeMillis();
        int seed3 = uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1;
        Object[] result3 = new Object[1];
        decryptString("",
                seed3, result3);
        hosts[3] = ((String) result3[0]).intern();
        // getNtpTime picks an entry from this list at random for every query.
        names = CollectionsKt.listOf(hosts);
        // With counter still 0, step is 99, which is odd, so initialisation completes; an even
        // step would reach throw null and fail class initialisation with a NullPointerException.
        int step = counter + 99;
        counterB = step % 128;
        if ((step % 2 != 0 ? 1 : zero) == 0) {
            try {
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private NtpClock() {}

    /**
     * Decrypts s into result[0]. The shuffled chars hold a 4-char key followed by the payload.
     * Each payload char is XORed with a key char and then passed, with its payload position and
     * xorKey, to a static method looked up by reflection. Any thrown error is rethrown unchanged
     * through rethrow.
     */
    private static void decryptString(String s, int seed, Object[] result) {
        try {
            int step = cursorStep + 35;
            cursor = step % 128;
            // cursorStep stays 1 in this file, so step is 36, which is even, and the decoding
            // branch runs; an odd step would reach the throw null below.
            if ((step % 2 != 0 ? 1 : 0) == 0) {
                char[] source = (char[]) (s != null ? s.toCharArray() : s);
                DecodeState state = new DecodeState();
                char[] chars = CharShuffler.shuffle(xorKey ^ 0xc825c68878df8ee8L, source, seed);
                state.index = 4;
                Throwable error;
                while (true) {
                    int index = state.index;
                    // Once state.index passes the last char, the payload after the 4 key chars
                    // becomes the string. The loop relies on the second reflective call to advance
                    // state.index.
                    if ((index < chars.length ? 70 : 72) != 70) {
                        result[0] = new String(chars, 4, chars.length - 4);
                        return;
                    }
                    int loopStep = cursorStep + 97;
                    cursor = loopStep % 128;
                    int parity = loopStep % 2;
                    int offset = state.offset = index - 4;
                    // index % 4 is always 0 to 3, and writes only touch positions from 4 up, so
                    // the key chars stay unchanged through the whole loop.
                    long mixed = chars[index] ^ chars[index % 4];
                    long position = offset;
                    long key = xorKey;
                    Map methods;
                    char decoded;
                    try {
                        Object[] args = new Object[3];
                        args[2] = key;
                        args[1] = position;
                        args[0] = mixed;
                        methods = ReflectionCache.methodCache;
                        // Methods are cached in ReflectionCache.methodCache under fixed integer
                        // keys, so the class load and the getMethod lookup happen only on the
                        // first char ever decoded.
                        Object method = methods.get(-600959685);
                        if (method == null) {
                            char classSeed = (char) (40373 - (byte) KeyEvent.getModifierMetaStateMask());
                            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                            Class decoderClass = (Class) ReflectionCache.loadClass(classSeed,
                                    43 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1),
                                    (ViewConfiguration.getTapTimeout() >> 16) + 1158);
                            byte lengthSeed = (byte) 0;
                            byte offsetSeed = (byte) lengthSeed;
                            Object[] nameResult = new Object[1];
                            decodeString(lengthSeed, offsetSeed, (byte) offsetSeed, nameResult);
                            String methodName = (String) nameResult[0];
                            Class[] parameterTypes = new Class[3];
                            Class<Long> longType = long.class;
                            parameterTypes[0] = longType;
                            parameterTypes[1] = longType;
                            parameterTypes[2] = longType;
                            method = decoderClass.getMethod(methodName, parameterTypes);
                            methods.put(-600959685, method);
                        }
                        // Method.invoke wraps failures in InvocationTargetException; the code
                        // after the loop unwraps the cause so the original exception surfaces.
                        decoded = (Character) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        error = e;
                        break;
                    }
                    chars[index] = decoded;
                    try {
                        Object[] args = new Object[2];
                        args[1] = state;
                        args[0] = state;
                        Object method = methods.get(-1165066525);
                        if (method == null) {
                            char classSeed = (char) (View.MeasureSpec.getSize(0) + 59959);
                            long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                            Class stepClass = (Class) ReflectionCache.loadClass(classSeed,
                                    (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 52,
                                    921 - (ViewConfiguration.getLongPressTimeout() >> 16));
                            byte lengthSeed = (byte) 0;
                            byte offsetSeed = (byte) lengthSeed;
                            Object[] nameResult = new Object[1];
                            decodeString(lengthSeed, offsetSeed, (byte) (offsetSeed + 1), nameResult);
                            method = stepClass.getMethod((String) nameResult[0], Object.class, Object.class);
                            methods.put(-1165066525, method);
                        }
                        ((Method) method).invoke(null, args);
                        continue;
                    } catch (Throwable e) {
                        error = e;
                    }
                    break;
                }
                // Rethrows the underlying cause when there is one, otherwise the reflection error
                // itself.
                Throwable cause = error.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw error;
            }
            try {
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Builds a string of 1 - lengthSeed*3 bytes. The first byte is valueSeed*5 + 68, and each
     * later byte adds the next delta from stringData. With lengthSeed 0 the length is 1, so one
     * byte is written and the method returns before stringData is read. new String(out, 0) uses a
     * high byte of 0, so each byte maps directly to a char from 0 to 255.
     */
    private static void decodeString(byte lengthSeed, int offsetSeed, byte valueSeed, Object[] result) {
        int value = valueSeed * 5 + 68;
        int length = 1 - lengthSeed * 3;
        byte[] data = stringData;
        int position = 4 - offsetSeed * 4;
        byte[] out = new byte[length];
        int last = length - 1;
        int index;
        if (data == null) {
            int start = position;
            index = 0;
            position++;
            value = last + start;
        } else {
            index = 0;
        }
        while (true) {
            out[index] = (byte) value;
            if (index == last) {
                result[0] = new String(out, 0);
                return;
            }
            index++;
            byte delta = data[position];
            position++;
            value += delta;
        }
    }

    // Writes an NTP timestamp (seconds since 1900 and a 32-bit fraction) at the given offset
    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        int step = counterB + 109;
        counter = step % 128;
        // On either parity this comes down to time != 0: a zero time writes eight zero bytes, and
        // any other time writes a real timestamp.
        if ((step % 2 != 0 ? 93 : 73) != 73 ? (time == 0L ? 61 : 15) == 15 : (time == 0L ? 70 : 71) != 70) {
            long seconds = time / 1000L;
            // Adding 2208988800 seconds moves from the 1970 Unix epoch to the 1900 NTP epoch.
            writeInt(buffer, offset, seconds + 2208988800L);
            // Scales the leftover milliseconds to a 32-bit fraction, keeps its top 24 bits and
            // puts a random low byte under them. For example, time 1500 gives remainder 500 and
            // fraction 0x80000000, whose low byte is then random.
            writeInt(buffer, offset + 4,
                    (time - seconds * 1000L) * 4294967296L / 1000L & 0xffffff00L | (long) (Math.random() * 255.0) & 0xffL);
        } else {
            Arrays.fill(buffer, offset, offset + 8, (byte) 0);
        }
        // An odd step2 returns normally; an even one reaches throw null.
        int step2 = counter + 9;
        counterB = step2 % 128;
        if (step2 % 2 != 0) {
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    static void initKey() {
        xorKey = -3539935315403976125L;
    }

    static void initStringData() {
        stringData = new byte[]{};
        stringOffset = 20;
    }

    /**
     * readTimestamp ignores its three int parameters and takes the offset from args[1].
     */
    private static long readLong(byte[] buffer, int offset) {
        return ((Long) readTimestamp(new Object[]{buffer, Integer.valueOf(offset)}, 1703982622, -1703982622, offset)).longValue();
    }

    // Validates leap indicator, mode, stratum and transmit time of an NTP reply
    private static void checkResponse(int leap, int mode, int stratum, long transmitTime) throws Exception {
        int step = counterB + 51;
        int next = step % 128;
        counter = next;
        // Leap indicator 3, the NTP alarm value, rejects the reply on either parity.
        if ((step % 2 != 0 ? 0 : 1) != 0 ? leap != 3 : leap != 3) {
            // Mode 4, a server reply, passes. Otherwise an odd modeStep passes only mode 5 and an
            // even one only mode 2, and any other mode throws with the mode number appended.
            if ((mode != 4 ? 0 : 1) == 0) {
                int modeStep = next + 105;
                counterB = modeStep % 128;
                if ((modeStep % 2 == 0 ? 0 : 1) != 1 ? mode != 2 : mode != 5) {
                    int seed = 1 - TextUtils.getCapsMode("", 0, 0);
                    Object[] result = new Object[1];
                    decryptString("",
                            seed, result);
                    String message = ((String) result[0]).intern() + mode;
                    throw new Exception(message);
                }
            }
            // Stratum 0 falls through to the stratum exception. A nonzero stratum passes if it is
            // at most 15 when stratumStep is odd, or at most 112 when it is even.
            if (stratum != 0) {
                int stratumStep = next + 3;
                counterB = stratumStep % 128;
                if (stratumStep % 2 == 0 ? stratum <= 112 : stratum <= 15) {
                    // A reply with an all-zero transmit timestamp is rejected even when the header
                    // passes.
                    if (transmitTime != 0L) {
                        return;
                    }
                    int seed = 1 - Drawable.resolveOpacity(0, 0);
                    Object[] result = new Object[1];
                    decryptString("",
                            seed, result);
                    String message = ((String) result[0]).intern();
                    throw new Exception(message);
                }
            }
            int seed = 1 - TextUtils.getOffsetAfter("", 0);
            Object[] result = new Object[1];
            decryptString("",
                    seed, result);
            String message = ((String) result[0]).intern() + stratum;
            throw new Exception(message);
        }
        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        int seed = (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 1;
        Object[] result = new Object[1];
        decryptString("",
                seed, result);
        String message = ((String) result[0]).intern();
        throw new Exception(message);
    }

    private static void writeInt(byte[] buffer, int offset, long value) {
        int step = counter + 55;
        counterB = step % 128;
        // When counter + 55 is odd, the else branch writes the low 32 bits big-endian; for example
        // 2208988801 (0x83AA7E81) becomes 83 AA 7E 81.
        if ((step % 2 == 0 ? 0 : 1) != 1) {
            buffer[offset] = (byte) (int) (value >>> 94);
            buffer[offset + 0] = (byte) (int) (value >>> 24);
            buffer[offset / 2] = (byte) (int) (value << 0);
            buffer[offset % 5] = (byte) (int) value;
        } else {
            buffer[offset] = (byte) (int) (value >> 24);
            buffer[offset + 1] = (byte) (int) (value >> 16);
            buffer[offset + 2] = (byte) (int) (value >> 8);
            buffer[offset + 3] = (byte) (int) value;
        }
    }

    // Returns the clock offset from a random NTP host, or the last known offset if the query fails
    public static long getNtpTime() {
        // queryServer returns null on any failure; the previous offset is then returned instead.
        Long offset = queryServer(CollectionsKt.random(names, Random.Default));
        long result;
        if ((offset != null ? 77 : 40) != 77) {
            result = cachedTime;
            int step = counter + 113;
            counterB = step % 128;
            int parity = step % 2;
        } else {
            int step = counterB + 47;
            counter = step % 128;
            int parity = step % 2;
            result = offset;
        }
        cachedTime = result;
        return result;
    }

    private static long readUnsignedInt(byte[] buffer, int offset) {
        int base = counterB;
        int step = base + 125;
        counter = step % 128;
        int parity = step % 2;
        // Reads four bytes big-endian. Only the top byte is shifted as a long, and the other
        // shifts stay below 2^31, so values up to 2^32 - 1 stay positive; for example 83 AA 7E 80
        // gives 2208988800.
        long value = ((long) (buffer[offset] & 0xff) << 24) + ((buffer[offset + 1] & 0xff) << 16) + ((buffer[offset + 2] & 0xff) << 8)
                + (buffer[offset + 3] & 0xff);
        int step2 = base + 1;
        counter = step2 % 128;
        int parity2 = step2 % 2;
        return value;
    }

    private static Long queryServer(String host) {
        long offset;
        try {
            // The socket is closed by closeFinally in every case.
            DatagramSocket socket = new DatagramSocket();
            Throwable cause = null;
            try {
                InetSocketAddress address = new InetSocketAddress(host, 123);
                socket.connect(address);
                // receive waits at most 15 seconds; a timeout throws and makes the method return
                // null.
                socket.setSoTimeout(15000);
                byte[] buffer = new byte[48];
                DatagramPacket requestPacket = new DatagramPacket(buffer, 48, address);
                // Client request: version 3, mode 3
                buffer[0] = 27;
                // The wall-clock time goes into the transmit field, and the server echoes it back
                // as the originate timestamp at offset 24.
                long requestTime = System.currentTimeMillis();
                long requestTicks = SystemClock.elapsedRealtime();
                writeTimestamp(buffer, 40, requestTime);
                socket.send(requestPacket);
                // The reply overwrites the same buffer, so the header fields below come from the
                // server.
                socket.receive(new DatagramPacket(buffer, 48));
                // The reply time is the send time plus monotonic elapsed time, so a wall-clock
                // change during the round trip does not skew it.
                long responseTime = requestTime + (SystemClock.elapsedRealtime() - requestTicks);
                int leap = buffer[0] >> 6 & 3;
                int mode = buffer[0] & 7;
                int stratum = buffer[1] & 0xff;
                long originateTime = ((Long) readTimestamp(new Object[]{buffer, Integer.valueOf(24)}, 1703982622, -1703982622, 24))
                        .longValue();
                long receiveTime = ((Long) readTimestamp(new Object[]{buffer, Integer.valueOf(32)}, 1703982622, -1703982622, 32))
                        .longValue();
                long transmitTime = ((Long) readTimestamp(new Object[]{buffer, Integer.valueOf(40)}, 1703982622, -1703982622, 40))
                        .longValue();
                checkResponse(leap, mode, stratum, transmitTime);
                // Standard NTP offset ((T2 - T1) + (T3 - T4)) / 2. For example, originate 1000,
                // receive 1600, transmit 1610 and response 1100 give (600 + 510) / 2 = 555 ms.
                offset = (receiveTime - originateTime + (transmitTime - responseTime)) / 2;
            } catch (Throwable e) {
                cause = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(socket, cause);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        int base = counter;
        int step = base + 39;
        counterB = step % 128;
        int parity = step % 2;
        int step2 = base + 73;
        counterB = step2 % 128;
        int parity2 = step2 % 2;
        return offset;
    }

    // Converts the NTP timestamp at args[1] in the buffer args[0] to milliseconds since 1970
    private static Object readTimestampArgs(Object[] args) {
        int zero = 0;
        byte[] buffer = (byte[]) args[0];
        int offset = ((Number) args[1]).intValue();
        int step = counter + 95;
        counterB = step % 128;
        int parity = step % 2;
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        long time = 0L;
        // Only when both the seconds and the fraction are zero does time stay 0.
        if ((seconds != 0L ? 49 : 4) != 49 && (fraction == 0L ? 0 : 1) != 1) {
            int zeroStep = counter + 117;
            counterB = zeroStep % 128;
            int zeroParity = zeroStep % 2;
        } else {
            // Seconds 2208988801 with fraction 0x80000000 give 1000 + 500 = 1500 ms, the inverse
            // of writeTimestamp apart from its random low byte.
            time = (seconds - 2208988800L) * 1000 + fraction * 1000L / 4294967296L;
        }
        int step2 = counterB + 117;
        counter = step2 % 128;
        // An even step2 returns time; an odd one reaches throw null.
        if ((step2 % 2 == 0 ? 1 : zero) != 0) {
            return time;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    public static Object readTimestamp(Object[] args, int key, int negatedKey, int offset) {
        return readTimestampArgs(args);
    }

    /**
     * The cast to T is erased at run time, so any Throwable, checked or not, is thrown as it is.
     * The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
