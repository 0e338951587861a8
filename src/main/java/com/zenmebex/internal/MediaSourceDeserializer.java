/*
 * Turns a Gson JSON tree into one of three MediaSource variants, UriSource, UrlSource or
 * FileSource, picked by a kind field in the object. deserialize hands the element to parseSource,
 * which reads that field, matches it against kind names produced at runtime, and calls the
 * matching builder. Each builder reads its fields in a fixed order through the Gson context, and
 * field names and error messages come from two decoding routines that look up transform methods by
 * reflection and keep them in ReflectionCache.methodCache. Static counters are bumped mod 128
 * along the way, and their parity steers a few branches.
 */
package com.zenmebex.internal;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenmebex.liveness.sdk.core.model.MediaReference;
import com.zenmebex.liveness.sdk.core.model.MediaSource;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

public final class MediaSourceDeserializer implements JsonDeserializer {
    /**
     * Source of deltas for decodeName; the static initializer sets it to an empty array.
     */
    private static byte[] cipherBytes = null;
    private static int keyOffset = 0;
    /**
     * guardIndex and guardNext are written by the decoders as sums taken mod 128, so both stay in
     * 0..127; decodeInternedStringChecked branches on their parity.
     */
    private static int guardIndex = 0;
    private static int guardNext = 1;
    /**
     * folderCounter and folderMeta are the builders' counterparts to guardIndex and guardNext,
     * also kept mod 128; their parity chooses the key offset in two places and the return branch
     * in deserialize.
     */
    private static int folderCounter = 0;
    private static int folderMeta = 1;
    /**
     * decodeInternedString XORs this with a fixed constant and applies the result as a mask to
     * each value the per-character transform returns.
     */
    private static long mediaKey = 523428773592306428L;
    /**
     * Lookup table for decodeInternedStringChecked, which maps it into a fresh local copy on each
     * call, so this array itself is never rewritten.
     */
    private static char[] charTable = new char[0];
    /**
     * Fed to a reflectively resolved method, and the method's result is subtracted from each table
     * entry that decodeInternedStringChecked reads.
     */
    private static int intKey = -871539528;
    /**
     * decodeInternedStringChecked tests decodeFromBytes first, and that path returns when it
     * finishes, so while it is true the char path is not reached.
     */
    private static boolean decodeFromChars = true;
    private static boolean decodeFromBytes = true;

    static {
        // Runs initCipherBytes before any static method can run, so decodeName sees a non-null
        // cipherBytes.
        initCipherBytes();
    }

    /**
     * Reads four fields in order: a MediaReference, a string, a list of strings and a
     * string-to-string map. The first three are required, and a null for any of them, including
     * every null that follows from a null context, ends in a JsonParseException. The map is
     * optional and falls back to an empty map.
     */
    private static MediaSource.UrlSource buildUrlSource(JsonDeserializationContext context, JsonObject json) {
        Object creator = MediaSource.UrlSource.CREATOR;
        Map properties = null;
        MediaReference mediaReference;
        if (context != null) {
            Object[] key = new Object[1];
            // Each field name is decoded into key[0] and interned before the lookup; the offset is
            // a platform call result plus a constant.
            decodeInternedString("", (ViewConfiguration.getTouchSlop() >> 8) + 89, key);
            // json.get returns null for an absent field, and Gson's deserialize maps a null
            // element to null, so a missing reference reaches the throw at the bottom.
            mediaReference = (MediaReference) context.deserialize(json.get(((String) key[0]).intern()), MediaReference.class);
        } else {
            mediaReference = null;
        }
        if (mediaReference != null) {
            String value;
            if (context != null) {
                Object[] key = new Object[1];
                decodeInternedString("", (android.os.Process.myPid() >> 22) + 22229, key);
                value = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
            } else {
                value = null;
            }
            if (value != null) {
                List items;
                if (context != null) {
                    Object[] key = new Object[1];
                    decodeInternedStringChecked(127 - KeyEvent.keyCodeFromString(""), null, null, "", key);
                    items = (List) context.deserialize(json.get(((String) key[0]).intern()),
                            TypeToken.getParameterized(List.class, String.class).getType());
                } else {
                    items = null;
                }
                if (items != null) {
                    if (context != null) {
                        Object[] key = new Object[1];
                        decodeInternedString("", 18947 - KeyEvent.keyCodeFromString(""), key);
                        properties = (Map) context.deserialize(json.get(((String) key[0]).intern()),
                                TypeToken.getParameterized(Map.class, String.class, String.class).getType());
                    }
                    // A missing or null map gives an empty map, so UrlSource receives a non-null
                    // map.
                    Map resolvedProperties = properties == null ? MapsKt.emptyMap() : properties;
                    return new MediaSource.UrlSource(mediaReference, value, items, resolvedProperties);
                }
                // Reached when the list is null; the message is decoded the same way as the field
                // names.
                Object[] message = new Object[1];
                decodeInternedStringChecked(127 - (ViewConfiguration.getTapTimeout() >> 16), null, null, "", message);
                throw new JsonParseException(((String) message[0]).intern());
            }
            // Reached when the string field is null.
            Object[] message = new Object[1];
            decodeInternedStringChecked(Color.red(0) + 127, null, null, "", message);
            throw new JsonParseException(((String) message[0]).intern());
        }
        // Reached when the MediaReference is null, which includes the case of a null context.
        Object[] message = new Object[1];
        decodeInternedStringChecked((android.os.Process.myPid() >> 22) + 127, null, null, "", message);
        throw new JsonParseException(((String) message[0]).intern());
    }

    // Decodes a string character by character through reflectively resolved transforms.
    private static void decodeInternedString(String encoded, int key, Object[] out) {
        try {
            // Advances the shared guard counters, and the % 128 keeps guardNext in 0..127.
            int counter = guardIndex + 91;
            int next = counter % 128;
            guardNext = next;
            char[] chars;
            // A null input leaves chars null, so chars.length throws NullPointerException, which
            // the outer catch rethrows.
            if (encoded != null) {
                next += 45;
                guardIndex = next % 128;
                chars = encoded.toCharArray();
            } else {
                chars = null;
            }
            // DecodeState carries the key and the loop index, and the same object goes to each
            // reflective helper.
            DecodeState state = new DecodeState();
            state.key = key;
            int length = chars.length;
            long[] values = new long[length];
            state.index = 0;
            Throwable failure;
            // Runs in two phases: first it turns each input char into a masked long in values,
            // then it narrows those longs to chars.
            while (true) {
                // This loop never increments state.index; it depends on the method cached under
                // 95116605 to move the index forward, and it would not end without that.
                int index = state.index;
                if (index < chars.length) {
                    char c = chars[index];
                    long value;
                    try {
                        Object[] args = new Object[3];
                        args[2] = state;
                        args[1] = state;
                        args[0] = (int) c;
                        // Resolves the method once and caches it under a fixed int key in the
                        // shared map, so later calls skip class loading and getMethod.
                        Map methods = ReflectionCache.methodCache;
                        Object method = methods.get(-386325545);
                        if (method == null) {
                            char classKey = (char) View.resolveSizeAndState(0, 0, 0);
                            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                            // The owner class is found through ReflectionCache.loadClass with
                            // three arguments built from platform calls plus constants, and the
                            // method name comes from decodeName.
                            Class owner = (Class) ReflectionCache.loadClass(classKey,
                                    41 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1),
                                    TextUtils.indexOf("", "", 0, 0) + 2526);
                            byte zero = (byte) 0;
                            Object[] name = new Object[1];
                            decodeName(zero, zero, (byte) (zero | 0x23), name);
                            method = owner.getMethod((String) name[0], int.class, Object.class, Object.class);
                            methods.put(-386325545, method);
                        }
                        // A static call (null receiver) with the char code and the state passed
                        // twice; the boxed Long result is unboxed for the mask below.
                        value = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        failure = e;
                        break;
                    }
                    // XOR with a fixed mask can be undone by applying the same mask again; only
                    // the low 16 bits survive the narrowing in the second phase.
                    values[index] = value ^ (mediaKey ^ 0x377f92c533f0b6ccL);
                    try {
                        Object[] args = new Object[2];
                        args[1] = state;
                        args[0] = state;
                        Map methods = ReflectionCache.methodCache;
                        Object method = methods.get(95116605);
                        if (method == null) {
                            long uptimeMillis = SystemClock.uptimeMillis();
                            Class owner = (Class) ReflectionCache.loadClass((char) (1
                                    - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1)),
                                    91 - AndroidCharacter.getMirror('0'), TextUtils.lastIndexOf("", '0', 0) + 683);
                            byte zero = (byte) 0;
                            Object[] name = new Object[1];
                            decodeName(zero, zero, (byte) (zero | 0x20), name);
                            method = owner.getMethod((String) name[0], Object.class, Object.class);
                            methods.put(95116605, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        failure = e;
                        break;
                    }
                    // Updates guardIndex from guardNext between characters; neither value affects
                    // this loop's result.
                    int step = guardNext + 111;
                    guardIndex = step % 128;
                    continue;
                }
                // Second phase: each index of result is filled from values, in the same order as
                // the first phase.
                char[] result = new char[length];
                state.index = 0;
                while (true) {
                    int position = state.index;
                    if (position >= chars.length) {
                        // The result goes back through out[0]; callers read key[0] and intern it.
                        out[0] = new String(result);
                        return;
                    }
                    int step = guardNext + 63;
                    guardIndex = step % 128;
                    // The narrowing cast keeps the low 16 bits, so a value of 0x12345 becomes the
                    // char 0x2345.
                    result[position] = (char) (int) values[position];
                    try {
                        Object[] args = new Object[2];
                        args[1] = state;
                        args[0] = state;
                        Map methods = ReflectionCache.methodCache;
                        Object method = methods.get(95116605);
                        // Same cache slot as the helper in the first phase; whichever phase runs
                        // first fills it.
                        if (method == null) {
                            Class owner = (Class) ReflectionCache.loadClass((char) KeyEvent.keyCodeFromString(""),
                                    TextUtils.lastIndexOf("", '0', 0) + 44, 682 - Color.blue(0));
                            byte zero = (byte) 0;
                            Object[] name = new Object[1];
                            decodeName(zero, zero, (byte) (zero | 0x20), name);
                            method = owner.getMethod((String) name[0], Object.class, Object.class);
                            methods.put(95116605, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        failure = e;
                        break;
                    }
                }
                // Reached only through a break from the inner loop after a failure.
                break;
            }
            // InvocationTargetException wraps the helper's own exception, so the cause is rethrown
            // when there is one; a lookup failure such as NoSuchMethodException has no cause and
            // is rethrown as is.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable thrown) {
            // sneakyThrow lets checked throwables leave this method without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Decodes a string through the character table, reading indices from bytes, chars or an int array.
    private static void decodeInternedStringChecked(int offset, int[] indices, String text, String raw, Object[] out) {
        try {
            byte[] bytes = null;
            if (raw != null) {
                // Updates guardNext, and the parity of the same sum picks between the two paths
                // below.
                int counter = guardIndex + 81;
                guardNext = counter % 128;
                if (counter % 2 == 0) {
                    raw.getBytes("");
                    // throw null raises NullPointerException, which the outer catch passes on
                    // through sneakyThrow.
                    throw null;
                }
                bytes = raw.getBytes("");
            }
            // The char path reads textChars.length, so it needs a non-null text whenever it runs.
            char[] textChars = text != null ? text.toCharArray() : null;
            DecodeState cursor = new DecodeState();
            char[] table = charTable;
            Throwable failure;
            // Any reflective failure inside this block breaks out to the rethrow after it.
            decode: {
                // Each table entry goes through the method cached under 1171116360 into a new
                // array, so the static charTable keeps its contents.
                if (table != null) {
                    int length = table.length;
                    char[] mapped = new char[length];
                    int index = 0;
                    while (index < length) {
                        char c = table[index];
                        char mappedChar;
                        try {
                            Object[] args = {(int) c};
                            Map methods = ReflectionCache.methodCache;
                            Object method = methods.get(1171116360);
                            if (method == null) {
                                char classKey = (char) ((ViewConfiguration.getScrollDefaultDelay() >> 16) + 58282);
                                int classLength = 37 - View.getDefaultSize(0, 0);
                                float pointLength = PointF.length(0.0F, 0.0F);
                                Class owner = (Class) ReflectionCache.loadClass(classKey, classLength,
                                        (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1) + 1806);
                                byte zero = (byte) 0;
                                Object[] name = new Object[1];
                                decodeName(zero, zero, (byte) (zero + 1), name);
                                method = owner.getMethod((String) name[0], int.class);
                                methods.put(1171116360, method);
                            }
                            mappedChar = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break decode;
                        }
                        mapped[index] = mappedChar;
                        index++;
                        int step = guardNext + 121;
                        guardIndex = step % 128;
                    }
                    table = mapped;
                }
                // The transformed intKey is subtracted from each table entry that the paths below
                // read.
                int key = intKey;
                int keyValue;
                try {
                    Object[] args = {key};
                    Map methods = ReflectionCache.methodCache;
                    Object method = methods.get(-1783601956);
                    if (method == null) {
                        char classKey = (char) (ViewConfiguration.getLongPressTimeout() >> 16);
                        float pointLength = PointF.length(0.0F, 0.0F);
                        Class owner = (Class) ReflectionCache.loadClass(classKey,
                                41 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1),
                                ImageFormat.getBitsPerPixel(0) + 2803);
                        byte zero = (byte) 0;
                        Object[] name = new Object[1];
                        decodeName(zero, zero, (byte) (zero | 0x38), name);
                        method = owner.getMethod((String) name[0], int.class);
                        methods.put(-1783601956, method);
                    }
                    keyValue = (Integer) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    failure = e;
                    break decode;
                }
                // Byte path: with decodeFromBytes true it returns from inside its loop, so the
                // char and int paths are skipped.
                if (decodeFromBytes) {
                    int step = guardNext + 39;
                    guardIndex = step % 128;
                    // Parity of step picks the start position. An even sum such as 40 gives 41 and
                    // starts at 0, while an odd sum such as 39 gives 22 and starts at 1, leaving
                    // result[0] as the zero char.
                    int branch = step % 2 != 0 ? 22 : 41;
                    // bytes is null when raw is null, so this needs a non-null raw.
                    char[] result = new char[cursor.length = bytes.length];
                    if (branch != 22) {
                        cursor.position = 0;
                    } else {
                        cursor.position = 1;
                    }
                    while (true) {
                        // The position is not incremented here; the method cached under 1100662938
                        // advances cursor.position.
                        int position = cursor.position;
                        int last = cursor.length;
                        if (position >= last) {
                            out[0] = new String(result);
                            return;
                        }
                        // Reads bytes back to front: with length 4, position 0 reads bytes[3] and
                        // position 1 reads bytes[2].
                        last--;
                        // The signed byte plus offset indexes the table, so a sum outside
                        // 0..table.length-1 throws ArrayIndexOutOfBoundsException; subtracting
                        // keyValue and narrowing to char gives the output.
                        result[position] = (char) (table[bytes[last - position] + offset] - keyValue);
                        try {
                            Object[] args = new Object[2];
                            args[1] = cursor;
                            args[0] = cursor;
                            Map methods = ReflectionCache.methodCache;
                            Object method = methods.get(1100662938);
                            if (method == null) {
                                char classKey = (char) TextUtils.indexOf("", "", 0);
                                int classLength = TextUtils.indexOf("", '0', 0) + 46;
                                long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                                Class owner = (Class) ReflectionCache.loadClass(classKey, classLength,
                                        1968 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1));
                                byte zero = (byte) 0;
                                Object[] name = new Object[1];
                                decodeName(zero, zero, (byte) zero, name);
                                method = owner.getMethod((String) name[0], Object.class, Object.class);
                                methods.put(1100662938, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break decode;
                        }
                    }
                }
                // Char path: the same reverse walk, but offset is subtracted from each input char
                // instead of added.
                if (decodeFromChars) {
                    char[] result = new char[cursor.length = textChars.length];
                    cursor.position = 0;
                    while (true) {
                        int position = cursor.position;
                        int last = cursor.length;
                        if (position >= last) {
                            out[0] = new String(result);
                            return;
                        }
                        last--;
                        result[position] = (char) (table[textChars[last - position] - offset] - keyValue);
                        try {
                            Object[] args = new Object[2];
                            args[1] = cursor;
                            args[0] = cursor;
                            Map methods = ReflectionCache.methodCache;
                            Object method = methods.get(1100662938);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass((char) (ViewConfiguration.getScrollBarSize() >> 8),
                                        TextUtils.lastIndexOf("", '0', 0, 0) + 46,
                                        TextUtils.lastIndexOf("", '0', 0) + 1970);
                                byte zero = (byte) 0;
                                Object[] name = new Object[1];
                                decodeName(zero, zero, (byte) zero, name);
                                method = owner.getMethod((String) name[0], Object.class, Object.class);
                                methods.put(1100662938, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break decode;
                        }
                    }
                }
                // Int path: used when neither flag is set; it needs a non-null indices array.
                char[] result = new char[cursor.length = indices.length];
                cursor.position = 0;
                while (true) {
                    int position = cursor.position;
                    int last = cursor.length;
                    if (position >= last) {
                        break;
                    }
                    last--;
                    // Same reverse walk and table lookup, with offset subtracted from each int.
                    result[position] = (char) (table[indices[last - position] - offset] - keyValue);
                    // Unlike the other two paths, this loop moves the cursor itself and makes no
                    // reflective call.
                    position++;
                    cursor.position = position;
                }
                out[0] = new String(result);
                return;
            }
            // Same unwrapping as in decodeInternedString: the cause of an invocation failure is
            // rethrown when present.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Builds a name from the cipher bytes as a running sum of deltas.
    private static void decodeName(byte start, int size, short base, Object[] out) {
        byte[] source = cipherBytes;
        // The first byte is base + 66, and each later byte adds the next delta from the source.
        int value = base + 66;
        // With size 0, as every call here passes, length is 1, so the loop writes one byte and
        // reads no delta; for base 1 that byte is 67.
        int length = size * 3 + 1;
        // Deltas start at index start * 2 + 4 in the source.
        int sourceIndex = start * 2 + 4;
        byte[] result = new byte[length];
        int last = length - 1;
        int index = 0;
        // With no source array, the first byte comes from sourceIndex + last instead of base; a
        // longer name would then fail on source[sourceIndex].
        if (source == null) {
            value = sourceIndex + last;
            sourceIndex++;
        }
        while (true) {
            // The int running sum is narrowed to a byte here, so sums past 127 wrap.
            result[index] = (byte) value;
            if (index == last) {
                // String(byte[], int hibyte) builds each char as (hibyte << 8) | (b & 0xff); with
                // hibyte 0 each byte maps to a char in 0..255.
                out[0] = new String(result, 0);
                return;
            }
            index++;
            byte delta = source[sourceIndex];
            sourceIndex++;
            value += delta;
        }
    }

    /**
     * Reads a MediaReference, a required string, three optional strings, a required list of
     * strings, an optional map that falls back to empty, another optional string, a long and a
     * trailing string. The reference, the first string and the list are required and throw
     * JsonParseException when null. The constructor takes the values in a different order from the
     * reads, for example trailingValue goes fifth.
     */
    private static MediaSource.FileSource buildFileSource(JsonDeserializationContext context, JsonObject json) {
        String trailingValue = null;
        MediaReference mediaReference;
        if (context == null) {
            mediaReference = null;
        } else {
            // Updates folderCounter; the counter updates in this method do not change which fields
            // are read.
            int counter = folderMeta + 87;
            folderCounter = counter % 128;
            Object[] key = new Object[1];
            decodeInternedString("", View.MeasureSpec.getMode(0) + 89, key);
            mediaReference = (MediaReference) context.deserialize(json.get(((String) key[0]).intern()), MediaReference.class);
        }
        if (mediaReference != null) {
            String requiredValue;
            if (context != null) {
                Object[] key = new Object[1];
                decodeInternedStringChecked(View.resolveSizeAndState(0, 0, 0) + 127, null, null, "", key);
                requiredValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
            } else {
                requiredValue = null;
            }
            if (requiredValue != null) {
                String secondValue;
                if (context != null) {
                    int counter = folderCounter + 69;
                    folderMeta = counter % 128;
                    Object[] key = new Object[1];
                    decodeInternedString("", 20047 - (KeyEvent.getMaxKeyCode() >> 16), key);
                    secondValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
                    int next = folderMeta + 65;
                    folderCounter = next % 128;
                } else {
                    secondValue = null;
                }
                String thirdValue;
                if (context != null) {
                    Object[] key = new Object[1];
                    decodeInternedString("", 41927 - Gravity.getAbsoluteGravity(0, 0), key);
                    thirdValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
                } else {
                    thirdValue = null;
                }
                String fourthValue;
                if (context != null) {
                    int counter = folderCounter + 105;
                    folderMeta = counter % 128;
                    long uptimeMillis = SystemClock.uptimeMillis();
                    Object[] key = new Object[1];
                    decodeInternedString("", 36524 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1), key);
                    fourthValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
                } else {
                    fourthValue = null;
                }
                List items;
                if (context != null) {
                    Object[] key = new Object[1];
                    decodeInternedStringChecked(127 - (android.os.Process.getThreadPriority(0) + 20 >> 6), null, null, "", key);
                    items = (List) context.deserialize(json.get(((String) key[0]).intern()),
                            TypeToken.getParameterized(List.class, String.class).getType());
                } else {
                    items = null;
                }
                // Only the list is checked here; the three optional strings before it may stay
                // null.
                if (items != null) {
                    Map properties;
                    if (context != null) {
                        int counter = folderCounter + 71;
                        folderMeta = counter % 128;
                        Object[] key = new Object[1];
                        decodeInternedString("", 18947 - ExpandableListView.getPackedPositionGroup(0L), key);
                        properties = (Map) context.deserialize(json.get(((String) key[0]).intern()),
                                TypeToken.getParameterized(Map.class, String.class, String.class).getType());
                    } else {
                        properties = null;
                    }
                    // A missing map becomes an empty map, so FileSource receives a non-null map.
                    Map resolvedProperties = properties == null ? MapsKt.emptyMap() : properties;
                    String fifthValue;
                    if (context != null) {
                        Object[] key = new Object[1];
                        decodeInternedString("", 51869 - (ViewConfiguration.getDoubleTapTimeout() >> 16), key);
                        fifthValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
                        int next = folderMeta + 79;
                        folderCounter = next % 128;
                    } else {
                        fifthValue = null;
                    }
                    Long numericValue;
                    if (context != null) {
                        int counter = folderCounter + 67;
                        folderMeta = counter % 128;
                        Object[] key = new Object[1];
                        // Color.red extracts bits 16..23, which are 0 for both 0 and 1, so an even
                        // counter passes offset 97 and an odd one passes 127, two different key
                        // offsets.
                        if (counter % 2 == 0) {
                            decodeInternedStringChecked(97 - Color.red(1), null, null, "", key);
                        } else {
                            decodeInternedStringChecked(127 - Color.red(0), null, null, "", key);
                        }
                        // Gson returns a boxed Long for long.class, and it is null when the field
                        // is absent, so numericValue may be null.
                        numericValue = (Long) context.deserialize(json.get(((String) key[0]).intern()), long.class);
                    } else {
                        numericValue = null;
                    }
                    if (context != null) {
                        Object[] key = new Object[1];
                        decodeInternedStringChecked(127 - TextUtils.indexOf("", "", 0), null, null, "", key);
                        trailingValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
                    }
                    // Arguments follow the constructor's order, not the read order: trailingValue
                    // comes before items, and fourthValue follows items.
                    return new MediaSource.FileSource(mediaReference, requiredValue, secondValue, thirdValue, trailingValue,
                            items, fourthValue, fifthValue, numericValue, resolvedProperties);
                }
                // Reached when the list is null.
                Object[] message = new Object[1];
                decodeInternedStringChecked((android.os.Process.myPid() >> 22) + 127, null, null, "", message);
                throw new JsonParseException(((String) message[0]).intern());
            }
            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
            Object[] message = new Object[1];
            // The signum of the elapsed CPU time is added to 126 to form the offset.
            decodeInternedStringChecked((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 126, null, null, "", message);
            throw new JsonParseException(((String) message[0]).intern());
        }
        // Reached when the MediaReference is null, including when context is null.
        Object[] message = new Object[1];
        decodeInternedStringChecked(View.resolveSizeAndState(0, 0, 0) + 127, null, null, "", message);
        throw new JsonParseException(((String) message[0]).intern());
    }

    private static void initCipherBytes() {
        // An empty array is enough here because every decodeName call shown passes size 0 and so
        // reads no delta.
        cipherBytes = new byte[0];
        keyOffset = 148;
    }

    @NotNull
    private static MediaSource parseSource(JsonElement element, Type type, JsonDeserializationContext context) {
        int counter = folderMeta + 79;
        folderCounter = counter % 128;
        if (element instanceof JsonObject) {
            JsonObject json = (JsonObject) element;
            Object[] key = new Object[1];
            decodeInternedString("", TextUtils.indexOf("", "", 0, 0) + 34841, key);
            String kind = json.get(((String) key[0]).intern()).getAsString();
            if (kind != null) {
                counter = folderCounter + 43;
                folderMeta = counter % 128;
                Object[] expected = new Object[1];
                // hashCode narrows to a case, then equals against the decoded name confirms it, so
                // another string with the same hash falls through to the error below.
                switch (kind.hashCode()) {
                    case 3529466:
                        decodeInternedStringChecked((ViewConfiguration.getKeyRepeatDelay() >> 16) + 127, null, null, "", expected);
                        if (kind.equals(((String) expected[0]).intern())) {
                            // Updates folderMeta before returning; the builder's result is
                            // returned unchanged.
                            MediaSource.UriSource uriSource = buildUriSource(context, json);
                            int next = folderCounter + 57;
                            folderMeta = next % 128;
                            return uriSource;
                        }
                        break;
                    case 106642994:
                        decodeInternedStringChecked(127 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), null, null, "", expected);
                        if (kind.equals(((String) expected[0]).intern())) {
                            return buildUrlSource(context, json);
                        }
                        break;
                    case 112202875:
                        decodeInternedString("", (ViewConfiguration.getTouchSlop() >> 8) + 52529, expected);
                        if (kind.equals(((String) expected[0]).intern())) {
                            return buildFileSource(context, json);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Reached for an unknown kind, a hash match whose equals fails, or a null kind.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            Object[] message = new Object[1];
            decodeInternedString("", 32480 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1), message);
            throw new JsonParseException(((String) message[0]).intern());
        }
        // Reached when the element is not a JsonObject.
        Object[] message = new Object[1];
        decodeInternedString("", 32479 - (ViewConfiguration.getMaximumFlingVelocity() >> 16), message);
        throw new JsonParseException(((String) message[0]).intern());
    }

    /**
     * Reads a MediaReference, a required string, a required list of strings, an optional string,
     * an optional map that falls back to empty, another optional string, a long and a trailing
     * string. The reference, the first string and the list throw JsonParseException when null,
     * checked in that order.
     */
    private static MediaSource.UriSource buildUriSource(JsonDeserializationContext context, JsonObject json) {
        String trailingValue = null;
        MediaReference mediaReference;
        if (context != null) {
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            Object[] key = new Object[1];
            decodeInternedString("", 90 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1), key);
            mediaReference = (MediaReference) context.deserialize(json.get(((String) key[0]).intern()), MediaReference.class);
        } else {
            mediaReference = null;
        }
        if (mediaReference != null) {
            String requiredValue;
            if (context == null) {
                requiredValue = null;
            } else {
                Object[] key = new Object[1];
                decodeInternedStringChecked(127 - (ViewConfiguration.getMinimumFlingVelocity() >> 16), null, null, "", key);
                requiredValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
            }
            if (requiredValue != null) {
                List items;
                if (context != null) {
                    int counter = folderMeta + 95;
                    folderCounter = counter % 128;
                    Object[] key = new Object[1];
                    decodeInternedStringChecked(126 - ExpandableListView.getPackedPositionChild(0L), null, null, "", key);
                    items = (List) context.deserialize(json.get(((String) key[0]).intern()),
                            TypeToken.getParameterized(List.class, String.class).getType());
                } else {
                    items = null;
                }
                if (items != null) {
                    String secondValue;
                    if (context != null) {
                        Object[] key = new Object[1];
                        decodeInternedString("", 36523 - (ViewConfiguration.getLongPressTimeout() >> 16), key);
                        secondValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
                    } else {
                        secondValue = null;
                    }
                    Map properties;
                    if (context == null) {
                        properties = null;
                    } else {
                        Object[] key = new Object[1];
                        decodeInternedString("", 18947 - KeyEvent.keyCodeFromString(""), key);
                        properties = (Map) context.deserialize(json.get(((String) key[0]).intern()),
                                TypeToken.getParameterized(Map.class, String.class, String.class).getType());
                    }
                    if (properties == null) {
                        // The folder counter update sits only on the empty-map branch, so whether
                        // the map was present changes the later parity test.
                        int counter = folderCounter + 5;
                        folderMeta = counter % 128;
                        properties = MapsKt.emptyMap();
                    }
                    String thirdValue;
                    if (context != null) {
                        Object[] key = new Object[1];
                        decodeInternedString("", 51868 - MotionEvent.axisFromString(""), key);
                        thirdValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
                    } else {
                        thirdValue = null;
                    }
                    Long numericValue;
                    if (context != null) {
                        Object[] key = new Object[1];
                        decodeInternedStringChecked(127 - (KeyEvent.getMaxKeyCode() >> 16), null, null, "", key);
                        // A missing field leaves numericValue null, and it is passed on as is.
                        numericValue = (Long) context.deserialize(json.get(((String) key[0]).intern()), long.class);
                    } else {
                        numericValue = null;
                    }
                    if (context != null) {
                        int counter = folderCounter + 69;
                        folderMeta = counter % 128;
                        Object[] key = new Object[1];
                        // Color.rgb(0, 0, 0) is 0xFF000000, so the odd branch passes 127; rgb(1,
                        // 1, 1) is 0xFF010101, so the even branch passes 65920, a different key
                        // offset.
                        if (counter % 2 == 0) {
                            decodeInternedStringChecked(Color.rgb(1, 1, 1) + 16777343, null, null, "", key);
                        } else {
                            decodeInternedStringChecked(Color.rgb(0, 0, 0) + 16777343, null, null, "", key);
                        }
                        trailingValue = (String) context.deserialize(json.get(((String) key[0]).intern()), String.class);
                    }
                    // The constructor takes items before the two optional strings, and properties
                    // before trailingValue.
                    return new MediaSource.UriSource(mediaReference, requiredValue, items, secondValue, thirdValue,
                            numericValue, properties, trailingValue);
                }
                // Reached when the list is null.
                Object[] message = new Object[1];
                decodeInternedString("", AndroidCharacter.getMirror('0') + 64585, message);
                throw new JsonParseException(((String) message[0]).intern());
            }
            // Reached when the required string is null.
            Object[] message = new Object[1];
            decodeInternedString("", 40237 - TextUtils.indexOf("", ""), message);
            throw new JsonParseException(((String) message[0]).intern());
        }
        // Reached when the MediaReference is null, including when context is null.
        Object[] message = new Object[1];
        decodeInternedString("", MotionEvent.axisFromString("") + 44618, message);
        throw new JsonParseException(((String) message[0]).intern());
    }

    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // Parity of folderCounter + 67 picks the branch: with folderCounter 0 the sum 67 is odd,
        // so parseSource's result is returned.
        int i = folderCounter + 67;
        folderMeta = i % 128;
        if (i % 2 != 0) {
            return parseSource(json, type, context);
        }
        parseSource(json, type, context);
        throw null;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the compiler needs no throws clause for checked types;
        // callers write throw sneakyThrow(...) so the compiler treats the call as ending the
        // method.
        throw (T) thrown;
    }
}
