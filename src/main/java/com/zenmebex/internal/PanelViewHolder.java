/*
 * Binds the log panel layout into one holder: a LinearLayout root with a clear button, a text view
 * and a scroll view, exposed to callers as public fields. inflate creates the layout,
 * inflateWithParent optionally attaches it, and bind looks up each child by id. If a child is
 * missing, bind throws a NullPointerException. Its message prefix is built at runtime by
 * decodeChars, which resolves helper methods by reflection and caches them, using method names
 * produced by decodeString. Static counters are stepped modulo 128 along the way, and in getLayout
 * and getRoot their parity decides whether the view is returned.
 */
package com.zenmebex.internal;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;


import com.zenmebex.liveness.sdk.R;

import java.lang.reflect.Method;
import java.util.Map;

public final class PanelViewHolder {
    private static int seqIndex;
    private static int seqStep;
    private static int stateIndex;
    /**
     * Assigned only in the static block and in getLayout. It starts odd, and getLayout stores an
     * odd value whenever it returns, so the parity tests in getLayout and getRoot see it odd.
     */
    private static int stateOffset;
    @NonNull
    public final Button button;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final TextView textView;
    @NonNull
    private final LinearLayout layout;
    /**
     * Source characters for decodeChars, which reads length entries starting at offset.
     */
    private static char[] charTable;
    private static int seedOffset;
    /**
     * Per-byte differences that decodeString subtracts after the first output byte.
     */
    private static byte[] encodedBytes;
    /**
     * Passed unchanged, with every character, to the reflected mixing method in decodeChars.
     */
    private static long longSeed;

    static void initStatics() {
        encodedBytes = new byte[]{};
        seedOffset = 145;
    }

    static {
        initStatics();
        seqIndex = 0;
        seqStep = 1;
        stateIndex = 0;
        stateOffset = 1;
        charTable = new char[]{};
        longSeed = 8387659526700118975L;
    }

    /**
     * Private, so instances are created only by bind once all three child views are found.
     */
    private PanelViewHolder(@NonNull LinearLayout linearLayout, @NonNull Button button, @NonNull TextView textView, @NonNull ScrollView scrollView) {
        this.layout = linearLayout;
        this.button = button;
        this.textView = textView;
        this.scrollView = scrollView;
    }

    @NonNull
    public static PanelViewHolder inflate(@NonNull LayoutInflater layoutInflater) {
        int step = stateOffset + 117;
        stateIndex = step % 128;
        int parity = step % 2;
        PanelViewHolder inflateWithParent = inflateWithParent(layoutInflater, null, false);
        int nextStep = stateOffset + 71;
        stateIndex = nextStep % 128;
        int nextParity = nextStep % 2;
        return inflateWithParent;
    }

    @NonNull
    private static PanelViewHolder inflateWithParent(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate;
        int step = stateOffset + 47;
        stateIndex = step % 128;
        if (step % 2 != 0) {
            inflate = layoutInflater.inflate(R.layout.log_layout, viewGroup, false);
            if (!attachToParent) {
                return bind(inflate);
            }
        } else {
            inflate = layoutInflater.inflate(R.layout.log_layout, viewGroup, false);
            if (!attachToParent) {
                return bind(inflate);
            }
        }
        viewGroup.addView(inflate);
        int nextStep = stateOffset + 45;
        stateIndex = nextStep % 128;
        int parity = nextStep % 2;
        return bind(inflate);
    }

    @NonNull
    private static PanelViewHolder bind(@NonNull View view) {
        int id = R.id.clearButton;
        Button button = (Button) view.findViewById(id);
        if (button != null) {
            id = R.id.logText;
            TextView textView = (TextView) view.findViewById(id);
            if (textView == null) {
                int step = stateOffset + 5;
                stateIndex = step % 128;
                int parity = step % 2;
            } else {
                id = R.id.scrollView;
                ScrollView scrollView = (ScrollView) view.findViewById(id);
                if (scrollView != null) {
                    // The root itself must be a LinearLayout, or this cast throws
                    // ClassCastException.
                    LinearLayout linearLayout = (LinearLayout) view;
                    PanelViewHolder holder = new PanelViewHolder(linearLayout, button, textView, scrollView);
                    int step = stateOffset + 75;
                    stateIndex = step % 128;
                    int parity = step % 2;
                    return holder;
                }
            }
        }
        // Reports the resource name of the first view that could not be found.
        String resourceName = view.getResources().getResourceName(id);
        // The decoding arguments come from platform calls. length is 32 minus the sign of the
        // maximum AudioTrack volume, offset is the scroll bar size shifted right by eight, and key
        // is the sign of complexToFloat(0) as a char.
        float maxVolume = AudioTrack.getMaxVolume();
        int length = 32 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1);
        int offset = ViewConfiguration.getScrollBarSize() >> 8;
        float complexToFloat = TypedValue.complexToFloat(0);
        char key = (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
        Object[] message = new Object[1];
        decodeChars(length, offset, key, message);
        // The decoded prefix is interned, the resource name is appended, and the result becomes
        // the exception message.
        String text = ((String) message[0]).intern().concat(resourceName);
        throw new NullPointerException(text);
    }

    /**
     * Produces a string of length chars in two passes over a shared DecodeState counter. The first
     * pass maps each charTable entry from offset through one reflected method, then mixes it with
     * its position, longSeed and key through another, storing longs. The second pass narrows each
     * long to its low 16 bits as a char. The index never advances locally; it moves only inside
     * the reflected method that is handed the DecodeState twice.
     */
    private static void decodeChars(int length, int offset, char key, Object[] result) {
        try {
            DecodeState counter = new DecodeState();
            long[] values = new long[length];
            counter.index = 0;
            Throwable error;
            while (true) {
                int index = counter.index;
                if ((index < length ? 0 : 1) == 1) {
                    char[] chars = new char[length];
                    counter.index = 0;
                    while (true) {
                        int charIndex = counter.index;
                        if ((charIndex < length ? 0 : 1) == 1) {
                            String decoded = new String(chars);
                            int step = seqStep + 101;
                            seqIndex = step % 128;
                            int parity = step % 2;
                            result[0] = decoded;
                            return;
                        }
                        int step = seqStep + 87;
                        seqIndex = step % 128;
                        int parity = step % 2;
                        chars[charIndex] = (char) (int) values[charIndex];
                        try {
                            Object[] args = new Object[2];
                            args[1] = counter;
                            args[0] = counter;
                            Map methods = ReflectionCache.methodCache;
                            // Reflected methods are looked up once and kept in
                            // ReflectionCache.methodCache under a fixed integer key. Whichever
                            // path misses first loads the class through ReflectionCache.loadClass,
                            // takes the method name from decodeString, and stores the Method so
                            // later calls skip the lookup.
                            Object method = methods.get(1477917524);
                            if (method == null) {
                                long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                                Class type = (Class) ReflectionCache.loadClass((char) (27264
                                        - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1)),
                                        39 - Color.alpha(0), (ViewConfiguration.getScrollDefaultDelay() >> 16) + 2404);
                                byte zero = (byte) 0;
                                byte zeroCopy = (byte) zero;
                                Object[] name = new Object[1];
                                decodeString(zero, zeroCopy, (byte) (zeroCopy + 3), name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                methods.put(1477917524, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break;
                        }
                    }
                    break;
                }
                int step = seqIndex + 35;
                seqStep = step % 128;
                int parity = step % 2;
                char tableChar = charTable[offset + index];
                Map methods;
                long mapped;
                try {
                    Object[] args = {(int) tableChar};
                    methods = ReflectionCache.methodCache;
                    Object method = methods.get(1227808779);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.loadClass((char) TextUtils.indexOf("", "", 0, 0),
                                39 - (ViewConfiguration.getTapTimeout() >> 16),
                                TextUtils.lastIndexOf("", '0', 0, 0) + 1354);
                        byte zero = (byte) 0;
                        byte zeroCopy = (byte) zero;
                        Object[] name = new Object[1];
                        decodeString(zero, zeroCopy, (byte) zeroCopy, name);
                        method = type.getMethod((String) name[0], int.class);
                        methods.put(1227808779, method);
                    }
                    mapped = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    error = e;
                    break;
                }
                long position = counter.index;
                long seed = longSeed;
                long mixed;
                try {
                    Object[] args = new Object[4];
                    // The arguments follow the looked-up signature long, long, long, int: the
                    // mapped value, the position, longSeed, then key widened to int.
                    args[3] = (int) key;
                    args[2] = seed;
                    args[1] = position;
                    args[0] = mapped;
                    Object method = methods.get(243075381);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.loadClass((char) Color.green(0),
                                41 - Drawable.resolveOpacity(0, 0), 434 - Color.red(0));
                        byte zero = (byte) 0;
                        byte zeroCopy = (byte) zero;
                        Object[] name = new Object[1];
                        decodeString(zero, zeroCopy, (byte) (zeroCopy + 2), name);
                        String methodName = (String) name[0];
                        Class[] parameterTypes = new Class[4];
                        Class<Long> longType = long.class;
                        parameterTypes[0] = longType;
                        parameterTypes[1] = longType;
                        parameterTypes[2] = longType;
                        parameterTypes[3] = int.class;
                        method = type.getMethod(methodName, parameterTypes);
                        methods.put(243075381, method);
                    }
                    mixed = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    error = e;
                    break;
                }
                values[index] = mixed;
                try {
                    Object[] args = new Object[2];
                    args[1] = counter;
                    args[0] = counter;
                    Object method = methods.get(1477917524);
                    if (method == null) {
                        char typeKey = (char) (27264 - Color.alpha(0));
                        int typeLength = 38 - android.os.Process.getGidForName("");
                        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                        Class type = (Class) ReflectionCache.loadClass(typeKey, typeLength,
                                (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 2403);
                        byte zero = (byte) 0;
                        byte zeroCopy = (byte) zero;
                        Object[] name = new Object[1];
                        decodeString(zero, zeroCopy, (byte) (zeroCopy + 3), name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        methods.put(1477917524, method);
                    }
                    ((Method) method).invoke(null, args);
                    // Only a successful counter step continues the first pass. Any throwable above
                    // breaks out to the shared error handling.
                    continue;
                } catch (Throwable e) {
                    error = e;
                }
                break;
            }
            // Method.invoke wraps failures in InvocationTargetException, so the underlying cause
            // is thrown when there is one, and otherwise the throwable itself.
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Builds a byte string of 1 - 2*lengthKey bytes. The first byte is base + 97, and each later
     * byte subtracts the next encodedBytes entry, starting after index 3 - 3*start. With lengthKey
     * 0 the length is 1, so the loop stores one byte and returns before source is read. A null
     * source only changes the first value, to last minus the start index.
     */
    private static void decodeString(short start, byte lengthKey, int base, Object[] result) {
        int value = base + 97;
        byte[] source = encodedBytes;
        int length = 1 - lengthKey * 2;
        int sourceIndex = 3 - start * 3;
        byte[] bytes = new byte[length];
        int last = length - 1;
        int position;
        if (source == null) {
            value = last + -sourceIndex;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            sourceIndex++;
            bytes[position] = (byte) value;
            int next = position + 1;
            if (position == last) {
                // The String(byte[], int) constructor with high byte 0 turns each byte into a char
                // whose upper eight bits are zero.
                result[0] = new String(bytes, 0);
                return;
            }
            value += -source[sourceIndex];
            position = next;
        }
    }

    @NonNull
    public LinearLayout getLayout() {
        int step = stateOffset + 17;
        int index = stateIndex = step % 128;
        int parity = step % 2;
        LinearLayout linearLayout = this.layout;
        int nextStep = index + 25;
        stateOffset = nextStep % 128;
        if ((nextStep % 2 == 0 ? 0 : 1) == 1) {
            return linearLayout;
        }
        throw null;
    }

    @NonNull
    public View getRoot() {
        int step = stateOffset + 47;
        stateIndex = step % 128;
        if (step % 2 == 0) {
            return getLayout();
        }
        getLayout();
        throw null;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the original throwable propagates unchanged.
        // The RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
