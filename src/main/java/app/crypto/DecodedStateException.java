package app.crypto;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.zenmebex.internal.ReflectionCache;
import com.zenmebex.internal.BlowfishRound;

import java.lang.reflect.Method;
import java.util.Map;

public final class DecodedStateException extends IllegalStateException {
    private static byte[] nameData = null;
    private static int nameOffset = 0;
    private static int rollingSeed;
    private static int rollingIndex;
    private static int[] keyTable;

    static {
        initData();
        rollingSeed = 0;
        rollingIndex = 1;
        keyTable = new int[]{};
    }

    public DecodedStateException() {
        super(decode(new int[]{}, 53 - Color.alpha(0)).intern());
    }

    // Decrypts the message in 16-round blocks with subkeys derived from the key table; helper
    // methods are resolved reflectively and cached by id.
    private static String decode(int[] input, int resultLength) {
        try {
            BlowfishRound state = new BlowfishRound();
            char[] block = new char[4];
            char[] output = new char[input.length * 2];
            int[] keys = keyTable;
            Throwable error;
            decoding:
            {
                if (keys != null) {
                    int step = rollingSeed + 111;
                    rollingIndex = step % 128;
                    int count = keys.length;
                    int[] mapped = new int[count];
                    for (int index = 0; index < count; index++) {
                        int key = keys[index];
                        int value;
                        try {
                            Object[] args = {key};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-132022066);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass(
                                        (char) (Long.signum(SystemClock.uptimeMillis()) - 1),
                                        47 - TextUtils.indexOf("", '0', 0, 0),
                                        Long.signum(android.os.Process.getElapsedCpuTime()) + 2201);
                                byte first = (byte) 0;
                                byte second = (byte) (first + 1);
                                method = owner.getMethod(methodName(first, second, (byte) (second - 1)), int.class);
                                cache.put(-132022066, method);
                            }
                            value = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                        mapped[index] = value;
                    }
                    keys = mapped;
                }
                int count = keys.length;
                int[] subkeys = new int[count];
                int[] source = keyTable;
                if (source != null) {
                    int sourceLength = source.length;
                    int[] mapped = new int[sourceLength];
                    for (int index = 0; index < sourceLength; index++) {
                        int key = source[index];
                        int value;
                        try {
                            Object[] args = {key};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-132022066);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass(
                                        (char) (Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 1),
                                        48 - TextUtils.indexOf("", "", 0, 0), Drawable.resolveOpacity(0, 0) + 2202);
                                byte first = (byte) 0;
                                byte second = (byte) (first + 1);
                                method = owner.getMethod(methodName(first, second, (byte) (second - 1)), int.class);
                                cache.put(-132022066, method);
                            }
                            value = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                        mapped[index] = value;
                    }
                    source = mapped;
                }
                System.arraycopy(source, 0, subkeys, 0, count);
                state.setMediaSet = 0;
                while (true) {
                    int position = state.setMediaSet;
                    if (position >= input.length) {
                        return new String(output, 0, resultLength);
                    }
                    int step = rollingIndex + 119;
                    rollingSeed = step % 128;
                    block[0] = (char) (input[position] >> 16);
                    block[1] = (char) input[position];
                    block[2] = (char) (input[position + 1] >> 16);
                    position++;
                    block[3] = (char) input[position];
                    state.getMediaSet = (block[0] << 16) + block[1];
                    state.getAnalyses = (block[2] << 16) + block[3];
                    BlowfishRound.reverse(subkeys);
                    for (int round = 0; round < 16; round++) {
                        step = rollingIndex + 37;
                        rollingSeed = step % 128;
                        int mixed = BlowfishRound.feistel(state.getMediaSet ^= subkeys[round]);
                        int value;
                        try {
                            Object[] args = {state, mixed, state, state};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-598998207);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass(
                                        (char) ((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 41401),
                                        Long.signum(android.os.Process.getElapsedCpuTime()) + 42,
                                        767 - TextUtils.indexOf("", '0'));
                                byte first = (byte) 0;
                                byte second = (byte) first;
                                method = owner.getMethod(methodName(first, second, (byte) second), Object.class,
                                        int.class, Object.class, Object.class);
                                cache.put(-598998207, method);
                            }
                            value = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                        state.getMediaSet = state.getAnalyses;
                        state.getAnalyses = value;
                    }
                    int left = state.getMediaSet;
                    int right = state.getMediaSet = state.getAnalyses;
                    state.getAnalyses = left;
                    int newRight = left ^ subkeys[16];
                    state.getAnalyses = newRight;
                    int newLeft = right ^ subkeys[17];
                    state.getMediaSet = newLeft;
                    block[0] = (char) (newLeft >>> 16);
                    block[1] = (char) newLeft;
                    block[2] = (char) (newRight >>> 16);
                    block[3] = (char) newRight;
                    BlowfishRound.reverse(subkeys);
                    int blockIndex = state.setMediaSet;
                    output[blockIndex * 2] = block[0];
                    output[blockIndex * 2 + 1] = block[1];
                    output[blockIndex * 2 + 2] = block[2];
                    output[blockIndex * 2 + 3] = block[3];
                    try {
                        Object[] args = {state, state};
                        Map cache = ReflectionCache.methodCache;
                        Object method = cache.get(2060439031);
                        if (method == null) {
                            Class owner = (Class) ReflectionCache.loadClass((char) Color.green(0),
                                    TextUtils.getTrimmedLength("") + 45, TextUtils.indexOf("", '0') + 2360);
                            byte first = (byte) 0;
                            byte second = (byte) (first + 2);
                            method = owner.getMethod(methodName(first, second, (byte) (second - 2)), Object.class,
                                    Object.class);
                            cache.put(2060439031, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        error = e;
                        break decoding;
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
    private static String methodName(byte first, int second, byte third) {
        int value = second + 112;
        int length = 1 - first * 4;
        int index = 4 - third * 3;
        byte[] data = nameData;
        byte[] result = new byte[length];
        int position = 0;
        if (data == null) {
            index++;
            value = length + value;
        }
        while (true) {
            int next = position + 1;
            result[position] = (byte) value;
            if (next == length) {
                return new String(result, 0);
            }
            byte delta = data[index];
            index++;
            position = next;
            value += delta;
        }
    }

    static void initData() {
        nameData = new byte[]{};
        nameOffset = 135;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
