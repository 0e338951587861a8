package app.security.core.internal.crypto;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.zenmebex.internal.CipherState;
import com.zenmebex.internal.ReflectionCache;

import java.lang.reflect.Method;
import java.util.Map;

public final class SslPin extends RuntimeException {
    private static char[] cipherChars;
    private static int cursor;
    private static int keyOffset;
    private static char keyChar;
    private static int phase;
    private static byte[] keyBytes;

    static {
        initTables();
        cursor = 0;
        phase = 1;
        cipherChars = new char[] {};
        keyChar = 62912;
    }

    public SslPin() {
        super(decryptMessage());
    }

    private static String decryptMessage() {
        byte key = (byte) (78 + View.getDefaultSize(0, 0));
        int length = TextUtils.indexOf("", '0', 0) + 38;
        Object[] out = new Object[1];
        decode(key, "", length, out);
        return ((String) out[0]).intern();
    }

    // Decodes the text pair by pair against a character grid whose width is the mapped key.
    private static void decode(byte key, String text, int length, Object[] out) {
        try {
            int i = phase + 9;
            cursor = i % 128;
            if (i % 2 == 0) {
                char[] data = text != null ? text.toCharArray() : null;
                CipherState state = new CipherState();
                char[] alphabet = cipherChars;
                if (alphabet != null) {
                    char[] decChars = new char[alphabet.length];
                    for (int index = 0; index < alphabet.length; index++) {
                        int step = phase + 117;
                        cursor = step % 128;
                        if (step % 2 != 0) {
                            char mapped;
                            try {
                                Object[] args = new Object[]{Integer.valueOf(alphabet[index])};
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(-1726499333);
                                if (method == null) {
                                    Class type = (Class) ReflectionCache.loadClass((char) (AndroidCharacter.getMirror('0') + 35430), TextUtils.indexOf("", "") + 59, 1016 - KeyEvent.getDeadChar(0, 0));
                                    byte nameKey = (byte) 0;
                                    byte rawLength = (byte) (nameKey + 1);
                                    Object[] name = new Object[1];
                                    deriveMethodName(nameKey, rawLength, (byte) (rawLength - 1), name);
                                    method = type.getMethod((String) name[0], int.class);
                                    cache.put(-1726499333, method);
                                }
                                mapped = ((Character) ((Method) method).invoke(null, args)).charValue();
                            } catch (Throwable e) {
                                throw unwrap(e);
                            }
                            decChars[index] = mapped;
                        } else {
                            char mapped;
                            try {
                                Object[] args = new Object[]{Integer.valueOf(alphabet[index])};
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(-1726499333);
                                if (method == null) {
                                    Class type = (Class) ReflectionCache.loadClass((char) (35478 - (ViewConfiguration.getTouchSlop() >> 8)), View.getDefaultSize(0, 0) + 59, 1015 - TextUtils.indexOf("", '0'));
                                    byte nameKey = (byte) 0;
                                    byte rawLength = (byte) (nameKey + 1);
                                    Object[] name = new Object[1];
                                    deriveMethodName(nameKey, rawLength, (byte) (rawLength - 1), name);
                                    method = type.getMethod((String) name[0], int.class);
                                    cache.put(-1726499333, method);
                                }
                                mapped = ((Character) ((Method) method).invoke(null, args)).charValue();
                            } catch (Throwable e) {
                                throw unwrap(e);
                            }
                            decChars[index] = mapped;
                        }
                    }
                    alphabet = decChars;
                }
                char mappedKey;
                try {
                    Object[] args = new Object[]{Integer.valueOf(keyChar)};
                    Map cache = ReflectionCache.methodCache;
                    Object method = cache.get(-1726499333);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.loadClass((char) (Color.alpha(0) + 35478), (ViewConfiguration.getTouchSlop() >> 8) + 59, TextUtils.getTrimmedLength("") + 1016);
                        byte nameKey = (byte) 0;
                        byte rawLength = (byte) (nameKey + 1);
                        Object[] name = new Object[1];
                        deriveMethodName(nameKey, rawLength, (byte) (rawLength - 1), name);
                        method = type.getMethod((String) name[0], int.class);
                        cache.put(-1726499333, method);
                    }
                    mappedKey = ((Character) ((Method) method).invoke(null, args)).charValue();
                } catch (Throwable e) {
                    throw unwrap(e);
                }
                char[] result = new char[length];
                int j;
                if (length % 2 != 0) {
                    int step = cursor + 69;
                    phase = step % 128;
                    if (step % 2 == 0) {
                        j = length + 87;
                        result[j] = (char) (data[j] >> key);
                    } else {
                        j = length - 1;
                        result[j] = (char) (data[j] - key);
                    }
                } else {
                    j = length;
                }
                if (j > 1) {
                    int k = 0;
                    while (true) {
                        state.position = k;
                        int position = state.position;
                        if (position >= j) {
                            break;
                        }
                        int step = phase + 77;
                        cursor = step % 128;
                        step = step % 2;
                        char first = data[position];
                        state.firstChar = first;
                        char second = data[position + 1];
                        state.secondChar = second;
                        if (first == second) {
                            result[position] = (char) (first - key);
                            result[position + 1] = (char) (second - key);
                        } else {
                            Map cache;
                            int column;
                            try {
                                Object[] args = new Object[]{state, state, (int) mappedKey, state, state, (int) mappedKey, state, state, (int) mappedKey, state, state, (int) mappedKey, state};
                                cache = ReflectionCache.methodCache;
                                Object method = cache.get(1459370190);
                                if (method == null) {
                                    long elapsedRealtime = SystemClock.elapsedRealtime();
                                    Class type = (Class) ReflectionCache.loadClass((char) (ViewConfiguration.getPressedStateDuration() >> 16), (android.os.Process.getThreadPriority(0) + 20 >> 6) + 41, 113 - (elapsedRealtime < 0L ? -1 : (elapsedRealtime == 0L ? 0 : 1)));
                                    method = type.getMethod("", Object.class, Object.class, int.class, Object.class, Object.class, int.class, Object.class, Object.class, int.class, Object.class, Object.class, int.class, Object.class);
                                    cache.put(1459370190, method);
                                }
                                column = ((Integer) ((Method) method).invoke(null, args)).intValue();
                            } catch (Throwable e) {
                                throw unwrap(e);
                            }
                            int secondColumn = state.secondColumn;
                            if (column == secondColumn) {
                                int i2;
                                try {
                                    Object[] args = new Object[]{state, state, (int) mappedKey, (int) mappedKey, state, state, (int) mappedKey, (int) mappedKey, state, (int) mappedKey, state};
                                    Object method = cache.get(2053797486);
                                    if (method == null) {
                                        long actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                                        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                                        Class type = (Class) ReflectionCache.loadClass((char) ((actionTimeout < 0L ? -1 : (actionTimeout == 0L ? 0 : 1)) - 1), ExpandableListView.getPackedPositionGroup(0L) + 58, 2659 - (packedPosition < 0L ? -1 : (packedPosition == 0L ? 0 : 1)));
                                        byte nameKey = (byte) 0;
                                        byte rawLength = nameKey;
                                        Object[] name = new Object[1];
                                        deriveMethodName(nameKey, rawLength, rawLength, name);
                                        method = type.getMethod((String) name[0], Object.class, Object.class, int.class, int.class, Object.class, Object.class, int.class, int.class, Object.class, int.class, Object.class);
                                        cache.put(2053797486, method);
                                    }
                                    i2 = ((Integer) ((Method) method).invoke(null, args)).intValue();
                                } catch (Throwable e) {
                                    throw unwrap(e);
                                }
                                int secondIndex = (state.secondRow * mappedKey) + state.secondColumn;
                                result[state.position] = alphabet[i2];
                                result[state.position + 1] = alphabet[secondIndex];
                            } else {
                                int firstRow = state.firstRow;
                                int secondRow = state.secondRow;
                                if (firstRow != secondRow) {
                                    int secondIndex = (secondRow * mappedKey) + state.firstColumn;
                                    result[state.position] = alphabet[(firstRow * mappedKey) + secondColumn];
                                    result[state.position + 1] = alphabet[secondIndex];
                                } else {
                                    int shiftedFirst = state.firstColumn = ((state.firstColumn + mappedKey) - 1) % mappedKey;
                                    int shiftedSecond = state.secondColumn = ((secondColumn + mappedKey) - 1) % mappedKey;
                                    result[state.position] = alphabet[(firstRow * mappedKey) + shiftedFirst];
                                    result[state.position + 1] = alphabet[(secondRow * mappedKey) + shiftedSecond];
                                }
                            }
                        }
                        k = state.position + 2;
                    }
                }
                for (int i2 = 0; i2 < length; i2++) {
                    int step = cursor + 123;
                    phase = step % 128;
                    step = step % 2;
                    result[i2] = (char) (result[i2] ^ 13722);
                }
                out[0] = new String(result);
                return;
            }
            throw null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Reflective calls wrap failures; the underlying cause is thrown when there is one.
    private static Throwable unwrap(Throwable thrown) {
        Throwable cause = thrown.getCause();
        return cause != null ? cause : thrown;
    }

    private static void deriveMethodName(short key, byte rawLength, short index, Object[] out) {
        int val = 103 - rawLength;
        int len = 1 + key * 2;
        int dec = 3 - index * 3;
        byte[] src = keyBytes;
        byte[] dst = new byte[len];
        int end = len - 1;
        int pos = 0;
        if (src == null) {
            val = end + dec;
        }
        for (; ; ) {
            dec++;
            dst[pos] = (byte) val;
            int write = pos + 1;
            if (pos == end) {
                out[0] = new String(dst, 0);
                return;
            }
            val += src[dec];
            pos = write;
        }
    }

    static void initTables() {
        keyBytes =  new byte[] {};
        keyOffset = 22;
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
