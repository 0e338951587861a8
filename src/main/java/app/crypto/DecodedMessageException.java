package app.crypto;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.zenmebex.internal.ReflectionCache;
import com.zenmebex.internal.SuccessInfo;

import java.lang.reflect.Method;
import java.util.Map;

public final class DecodedMessageException extends Exception {
    private static byte[] nameData = null;
    private static int nameOffset = 0;
    private static int rollingSeed;
    private static int rollingIndex;
    private static char[] charTable;
    private static int shiftSeed;
    private static boolean useCharInput;
    private static boolean useByteInput;

    static {
        initData();
        rollingSeed = 0;
        rollingIndex = 1;
        charTable = new char[]{};
        shiftSeed = -871539686;
        useCharInput = true;
        useByteInput = true;
    }

    public DecodedMessageException() {
        super(decode(null, 127 - View.resolveSizeAndState(0, 0, 0), null, "").intern());
    }

    // Decodes the message from bytes, ints or chars through a lookup table; helper methods are
    // resolved reflectively and cached by id.
    private static String decode(int[] ints, int offset, String chars, String bytes) {
        try {
            Object input = bytes;
            if (bytes != null) {
                int step = rollingSeed + 111;
                rollingIndex = step % 128;
                if (step % 2 == 0) {
                    bytes.getBytes("ISO-8859-1");
                    throw null;
                }
                input = bytes.getBytes("ISO-8859-1");
            }
            byte[] byteInput = (byte[]) input;
            char[] charInput = chars != null ? chars.toCharArray() : null;
            SuccessInfo cursor = new SuccessInfo();
            char[] table = charTable;
            Throwable error;
            decoding:
            {
                if (table != null) {
                    int length = table.length;
                    char[] mapped = new char[length];
                    for (int index = 0; index < length; index++) {
                        int step = rollingIndex + 65;
                        rollingSeed = step % 128;
                        char value;
                        try {
                            Object[] args = {(int) table[index]};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(1171116360);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass(
                                        (char) (58282 - (android.os.Process.myTid() >> 22)),
                                        TextUtils.lastIndexOf("", '0') + 38,
                                        (ViewConfiguration.getTapTimeout() >> 16) + 1806);
                                byte first = (byte) -1;
                                byte second = (byte) (first + 1);
                                method = owner.getMethod(methodName(first, second, (byte) (second + 1)), int.class);
                                cache.put(1171116360, method);
                            }
                            value = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                        mapped[index] = value;
                    }
                    int step = rollingIndex + 101;
                    rollingSeed = step % 128;
                    table = mapped;
                }
                int shift;
                try {
                    Object[] args = {shiftSeed};
                    Map cache = ReflectionCache.methodCache;
                    Object method = cache.get(-1783601956);
                    if (method == null) {
                        Class owner = (Class) ReflectionCache.loadClass((char) TextUtils.getCapsMode("", 0, 0),
                                View.getDefaultSize(0, 0) + 41, 2802 - ExpandableListView.getPackedPositionType(0L));
                        byte first = (byte) -1;
                        byte second = (byte) (first + 1);
                        method = owner.getMethod(methodName(first, second, (byte) (second | 0x38)), int.class);
                        cache.put(-1783601956, method);
                    }
                    shift = (Integer) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    error = e;
                    break decoding;
                }
                if (useByteInput) {
                    int step = rollingIndex + 63;
                    rollingSeed = step % 128;
                    char[] result = new char[cursor.setAnalyses = byteInput.length];
                    cursor.getMediaSet = 0;
                    while (true) {
                        int position = cursor.getMediaSet;
                        int end = cursor.setAnalyses;
                        if (position >= end) {
                            return new String(result);
                        }
                        step = rollingIndex + 35;
                        rollingSeed = step % 128;
                        end--;
                        result[position] = (char) (table[byteInput[end - position] + offset] - shift);
                        try {
                            Object[] args = {cursor, cursor};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(1100662938);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass(
                                        (char) (Long.compare(SystemClock.currentThreadTimeMillis(), -1L) - 1),
                                        (ViewConfiguration.getJumpTapTimeout() >> 16) + 45,
                                        Color.argb(0, 0, 0, 0) + 1969);
                                byte first = (byte) -1;
                                byte second = (byte) (first + 1);
                                method = owner.getMethod(methodName(first, second, (byte) second), Object.class,
                                        Object.class);
                                cache.put(1100662938, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                    }
                }
                if (!useCharInput) {
                    int position = 0;
                    char[] result = new char[cursor.setAnalyses = ints.length];
                    while (true) {
                        cursor.getMediaSet = position;
                        position = cursor.getMediaSet;
                        int end = cursor.setAnalyses;
                        if (position >= end) {
                            break;
                        }
                        int step = rollingIndex + 69;
                        rollingSeed = step % 128;
                        if (step % 2 == 0) {
                            end--;
                            result[position] = (char) (table[ints[end - position] - offset] - shift);
                        } else {
                            result[position] = (char) (table[ints[(end >> 1) / position] * offset] << shift);
                        }
                        position++;
                    }
                    return new String(result);
                }
                int seed = rollingSeed;
                int step = seed + 7;
                rollingIndex = step % 128;
                char[] result = new char[cursor.setAnalyses = charInput.length];
                cursor.getMediaSet = 0;
                step = seed + 59;
                rollingIndex = step % 128;
                while (true) {
                    int position = cursor.getMediaSet;
                    int end = cursor.setAnalyses;
                    if (position >= end) {
                        String decoded = new String(result);
                        step = rollingIndex + 47;
                        rollingSeed = step % 128;
                        return decoded;
                    }
                    step = rollingSeed + 123;
                    rollingIndex = step % 128;
                    if (step % 2 == 0) {
                        result[position] = (char) (table[charInput[end - position] - offset] / shift);
                        try {
                            Object[] args = {cursor, cursor};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(1100662938);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass(
                                        (char) (ViewConfiguration.getWindowTouchSlop() >> 8),
                                        Color.rgb(0, 0, 0) + 16777261,
                                        1970 - Long.signum(android.os.Process.getElapsedCpuTime()));
                                byte first = (byte) -1;
                                byte second = (byte) (first + 1);
                                method = owner.getMethod(methodName(first, second, (byte) second), Object.class,
                                        Object.class);
                                cache.put(1100662938, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                    } else {
                        end--;
                        result[position] = (char) (table[charInput[end - position] - offset] - shift);
                        try {
                            Object[] args = {cursor, cursor};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(1100662938);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass((char) Color.alpha(0),
                                        TextUtils.indexOf("", "", 0, 0) + 45, ImageFormat.getBitsPerPixel(0) + 1970);
                                byte first = (byte) -1;
                                byte second = (byte) (first + 1);
                                method = owner.getMethod(methodName(first, second, (byte) second), Object.class,
                                        Object.class);
                                cache.put(1100662938, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                    }
                }
            }
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Builds the name of a reflectively called method from the name data.
    private static String methodName(short first, int second, int third) {
        byte[] data = nameData;
        int value = third + 66;
        int index = first + 4;
        int length = second * 2 + 1;
        byte[] result = new byte[length];
        int last = length - 1;
        int position = 0;
        if (data == null) {
            value = index - value;
        }
        while (true) {
            index++;
            result[position] = (byte) value;
            int next = position + 1;
            if (position == last) {
                return new String(result, 0);
            }
            byte delta = data[index];
            position = next;
            value += -delta;
        }
    }

    static void initData() {
        nameData = new byte[]{};
        nameOffset = 48;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
