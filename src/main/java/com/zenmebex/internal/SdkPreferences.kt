/*
 * Stores SDK settings in one SharedPreferences file that initialize opens. Reads fall back to the
 * caller's default, and writes are grouped on one editor and then applied. Before initialize runs,
 * preferences is null, so getters return their defaults and writers return without effect. The
 * file name, the key read by readAbFlags and the TEXT_ fields are rebuilt at runtime by
 * decodeShifted or decodeBlocks. The TEXT_ fields are built when the object is first accessed, so
 * even the first initialize call runs that decoding and surfaces its failures. Both decoders call
 * static helper methods found through reflection and cached by numeric id.
 */
package com.zenmebex.internal

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Process
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.customization.ABFlags
import java.lang.reflect.Method

/**
 * Keeps SDK settings in shared preferences.
 */
object SdkPreferences {

    // Tables used to rebuild the hidden strings below; they must be set before those strings.
    private val nameTable = byteArrayOf()
    /**
     * decodeBlocks turns each of these into a subkey through keyMethod, once per call.
     */
    private val cipherKeys = intArrayOf()
    /**
     * Passed unchanged as the second argument of every shiftCharMethod call in decodeShifted.
     */
    private const val cipherSeed = 1880453994

    /**
     * The length argument works out to the count in the field name: getMirror('0') returns '0',
     * code 48, and 48 - 31 gives 17.
     */
    private val TEXT_17_CHARS: String =
            decodeBlocks(intArrayOf(), AndroidCharacter.getMirror('0').code - 31).intern()
    /**
     * resolveOpacity returns its first argument when both are equal, so 0 is subtracted and the
     * length is 14.
     */
    private val TEXT_14_CHARS: String =
            decodeBlocks(intArrayOf(), 14 - Drawable.resolveOpacity(0, 0)).intern()
    private val TEXT_50_CHARS: String =
            decodeBlocks(intArrayOf(), 50 - View.MeasureSpec.getSize(0)).intern()
    /**
     * compareTo gives 1 for a positive timeout, so the length is 43. Thread priority lies in
     * -20..19, so adding 20 and shifting right by 6 leaves 0, and the rotation is 9.
     */
    private val TEXT_43_CHARS: String = decodeShifted("",
            false,
            ViewConfiguration.getZoomControlsTimeout().compareTo(0L) + 42,
            97 - View.MeasureSpec.makeMeasureSpec(0, 0),
            ((Process.getThreadPriority(0) + 20) shr 6) + 9).intern()
    /**
     * A slop below 65536 shifts down to 0, which keeps the length at 55.
     */
    private val TEXT_55_CHARS: String =
            decodeBlocks(intArrayOf(), 55 - (ViewConfiguration.getEdgeSlop() shr 16)).intern()
    private val TEXT_67_CHARS: String =
            decodeBlocks(intArrayOf(), 67 - KeyEvent.normalizeMetaState(0)).intern()
    /**
     * getTrimmedLength("") is 0, so the length is 45. Scroll friction is positive, so the rotation
     * is 39, and the result is then reversed.
     */
    private val TEXT_45_CHARS: String = decodeShifted("",
            true,
            TextUtils.getTrimmedLength("") + 45,
            Color.red(0) + 96,
            ViewConfiguration.getScrollFriction().compareTo(0.0f) + 38).intern()
    /**
     * A long-press timeout below 65536 shifts to 0 and getCapsMode on an empty range is 0. That
     * gives length 51, offset 95 and rotation 29.
     */
    private val TEXT_51_CHARS: String = decodeShifted("",
            false,
            51 - (ViewConfiguration.getLongPressTimeout() shr 16),
            95 - KeyEvent.normalizeMetaState(0),
            TextUtils.getCapsMode("", 0, 0) + 29).intern()

    /**
     * Only initialize assigns this; calling it again replaces the handle with one opened from the
     * new context.
     */
    private var preferences: SharedPreferences? = null

    fun initialize(context: Context) {
        // Mode 0 is Context.MODE_PRIVATE. resolveSizeAndState(0, 0, 0) is 0 and indexOf of an
        // empty needle returns its start, 0, giving length 28, offset 107 and rotation 28.
        preferences = context.getSharedPreferences(decodeShifted("",
                true,
                28 - View.resolveSizeAndState(0, 0, 0),
                107 - TextUtils.indexOf("", "", 0),
                TextUtils.indexOf("", "", 0) + 28).intern(), 0)
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        // The elvis covers both an uninitialized store and a null from getString, so defaultValue
        // comes back in either case.
        return preferences?.getString(key, defaultValue) ?: defaultValue
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        // A key holding a non-boolean value makes getBoolean throw ClassCastException; the elvis
        // only covers the uninitialized case.
        return preferences?.getBoolean(key, defaultValue) ?: defaultValue
    }

    fun putBoolean(key: String, value: Boolean) {
        val prefs = preferences ?: return
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putBoolean(key, value)
        // apply updates the in-memory values at once and writes the file in the background, with
        // no failure reported to the caller.
        editor.apply()
    }

    /**
     * Writes all pairs at once; a null value removes its key, unsupported types are skipped.
     */
    fun save(vararg values: Pair<String, Any?>) {
        val prefs = preferences ?: return
        val editor: SharedPreferences.Editor = prefs.edit()
        // The pairs go onto one editor, so a key repeated in values keeps only its last change.
        for ((key, value) in values) {
            when (value) {
                // An Int such as 5 matches no branch and is dropped; 5L is stored as a long.
                null -> editor.remove(key)
                is String -> editor.putString(key, value)
                is Long -> editor.putLong(key, value)
                is Boolean -> editor.putBoolean(key, value)
            }
        }
        // One apply for the whole batch lets other readers see all the changes together.
        editor.apply()
    }

    fun readAbFlags(): ABFlags? {
        // A minimum fling velocity below 65536 shifts to 0, and indexOf of '0' in an empty string
        // is -1. That gives length 51, offset 95 and rotation 29, without reversal.
        val json = getString(decodeShifted("",
                false,
                (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 51,
                94 - TextUtils.indexOf("", '0', 0),
                Color.alpha(0) + 29).intern())
        // Malformed JSON makes Gson throw JsonSyntaxException to the caller; an absent key returns
        // null without parsing.
        return if (json != null) GsonProvider.getGson().fromJson(json, ABFlags::class.java) else null
    }

    // Rebuilds a string stored as offset characters, optionally rotated and reversed.
    private fun decodeShifted(encoded: String?, reverse: Boolean, length: Int, offset: Int, rotation: Int): String {
        val source = encoded?.toCharArray()
        val state = CipherState()
        var decoded = CharArray(length)
        state.index = 0
        // The loop has no increment of its own: advanceShiftMethod is the only call in the body
        // that can move state.index forward.
        while (state.index < length) {
            val position = state.index
            state.current = source!![position]
            // toChar keeps the low 16 bits of offset plus the source code. For example, offset 97
            // and code 3 give 100, which shiftCharMethod then transforms with cipherSeed.
            decoded[position] = (offset + state.current.code).toChar()
            decoded[position] = rethrowingCause {
                shiftCharMethod().invoke(null, decoded[position].code, cipherSeed) as Char
            }
            rethrowingCause { advanceShiftMethod().invoke(null, state, state) }
        }
        // This moves the first rotation chars to the end: with length 5 and rotation 2, ABCDE
        // becomes CDEAB. A rotation equal to length leaves the array unchanged.
        if (rotation > 0) {
            state.rotation = rotation
            val copy = CharArray(length)
            System.arraycopy(decoded, 0, copy, 0, length)
            System.arraycopy(copy, 0, decoded, length - state.rotation, state.rotation)
            System.arraycopy(copy, state.rotation, decoded, 0, length - state.rotation)
        }
        // Reversal runs after rotation, so TEXT_45 is first rotated by 39 and then read backwards.
        if (reverse) {
            val reversed = CharArray(length)
            state.index = 0
            while (state.index < length) {
                reversed[state.index] = decoded[length - state.index - 1]
                rethrowingCause { advanceShiftMethod().invoke(null, state, state) }
            }
            decoded = reversed
        }
        return String(decoded)
    }

    // Rebuilds a string stored as 16-round Feistel-encrypted blocks.
    private fun decodeBlocks(encoded: IntArray, length: Int): String {
        val state = CipherState()
        val halves = CharArray(4)
        // Every two ints form one block of four 16-bit chars, so n ints give 2n chars. The loop
        // reads position + 1, so encoded needs an even size.
        val decoded = CharArray(encoded.size * 2)
        val subkeys = IntArray(cipherKeys.size)
        for (keyIndex in cipherKeys.indices) {
            subkeys[keyIndex] = rethrowingCause {
                keyMethod().invoke(null, cipherKeys[keyIndex]) as Int
            }
        }
        state.index = 0
        while (state.index < encoded.size) {
            var position = state.index
            halves[0] = (encoded[position] shr 16).toChar()
            halves[1] = encoded[position].toChar()
            halves[2] = (encoded[position + 1] shr 16).toChar()
            halves[3] = encoded[position + 1].toChar()
            // Each 32-bit word is rebuilt from its high char shifted left by 16 plus its low char,
            // which keeps all 32 bits.
            state.left = (halves[0].code shl 16) + halves[1].code
            state.right = (halves[2].code shl 16) + halves[3].code
            CipherState.prepare(subkeys)
            // Each round XORs left with subkeys[round] and mixes it. roundMethod's Int result then
            // becomes the new right half, while the old right half moves to the left.
            for (round in 0 until 16) {
                state.left = state.left xor subkeys[round]
                val mixed = CipherState.mix(state.left)
                val next = rethrowingCause {
                    roundMethod().invoke(null, state, mixed, state, state) as Int
                }
                state.left = state.right
                state.right = next
            }
            val left = state.left
            val right = state.right
            // After the 16 rounds, the halves swap back and are XORed with subkeys 16 and 17, so
            // subkeys needs at least 18 entries.
            state.right = left xor subkeys[16]
            state.left = right xor subkeys[17]
            halves[0] = (state.left ushr 16).toChar()
            halves[1] = state.left.toChar()
            halves[2] = (state.right ushr 16).toChar()
            halves[3] = state.right.toChar()
            CipherState.prepare(subkeys)
            position = state.index
            // The block at index i fills chars 2i to 2i+3; this mapping lines up with the input
            // when advanceBlockMethod moves the index by 2.
            decoded[position * 2] = halves[0]
            decoded[position * 2 + 1] = halves[1]
            decoded[position * 2 + 2] = halves[2]
            decoded[position * 2 + 3] = halves[3]
            rethrowingCause { advanceBlockMethod().invoke(null, state, state) }
        }
        // Keeping only length chars drops the last block's padding; for example, 10 ints give 20
        // chars, and a length of 17 keeps 17.
        return String(decoded, 0, length)
    }

    // Builds a short method name from the name table, one character per byte.
    private fun decodeName(start: Int, seed: Int, count: Int): String {
        // Builds count * 3 + 1 chars as a running sum starting at seed + 112. Each next char adds
        // the next nameTable byte from index 4 - 3 * start, and the low 8 bits are kept. With
        // count 0, as cachedMethod passes, the loop returns at once with that single char.
        var value = seed + 112
        val table = nameTable
        val size = count * 3 + 1
        var tableIndex = 4 - start * 3
        val bytes = ByteArray(size)
        val last = size - 1
        var position = 0
        while (true) {
            bytes[position] = value.toByte()
            if (position == last) {
                return String(CharArray(size) { (bytes[it].toInt() and 0xff).toChar() })
            }
            value += table[tableIndex]
            tableIndex++
            position++
        }
    }

    /**
     * Each accessor pairs a fixed cache id with the name seed and the parameter types its invoke
     * call passes. Because invoke gets a null receiver, the resolved method must be static.
     */
    private fun shiftCharMethod(): Method =
            cachedMethod(1872778960, 8, arrayOf(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)) {
                ReflectionCache.loadClass((34357 - TextUtils.indexOf("", '0', 0)).toChar(),
                        TextUtils.indexOf("", "", 0, 0) + 41, Color.rgb(0, 0, 0) + 16779783)
            }

    private fun advanceShiftMethod(): Method =
            cachedMethod(755709374, 9, arrayOf(Any::class.java, Any::class.java)) {
                ReflectionCache.loadClass((40374 - ((Process.getThreadPriority(0) + 20) shr 6)).toChar(),
                        KeyEvent.keyCodeFromString("") + 42, View.combineMeasuredStates(0, 0) + 1158)
            }

    private fun keyMethod(): Method =
            cachedMethod(-132022066, 1, arrayOf(Int::class.javaPrimitiveType!!)) {
                ReflectionCache.loadClass((ViewConfiguration.getTouchSlop() shr 8).toChar(),
                        View.getDefaultSize(0, 0) + 48,
                        (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 2202)
            }

    private fun roundMethod(): Method =
            cachedMethod(-598998207, 0,
                    arrayOf(Any::class.java, Int::class.javaPrimitiveType!!, Any::class.java, Any::class.java)) {
                ReflectionCache.loadClass((View.combineMeasuredStates(0, 0) + 41401).toChar(),
                        43 - Color.green(0), 768 - (ViewConfiguration.getJumpTapTimeout() shr 16))
            }

    private fun advanceBlockMethod(): Method =
            cachedMethod(2060439031, 2, arrayOf(Any::class.java, Any::class.java)) {
                ReflectionCache.loadClass((ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                        ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 45,
                        ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L) + 2360)
            }

    private inline fun cachedMethod(id: Int, nameSeed: Int, parameterTypes: Array<Class<*>>,
                                    loadOwner: () -> Any?): Method {
        val cache = ReflectionCache.methodCache
        var method = cache[id]
        // The owner class is loaded and getMethod called only on a cache miss. A missing method
        // throws NoSuchMethodException, and a non-Class owner fails the cast.
        if (method == null) {
            val owner = loadOwner() as Class<*>
            method = owner.getMethod(decodeName(0, nameSeed, 0), *parameterTypes)
            cache[id] = method
        }
        return method as Method
    }

    // Reflection wraps failures; the original cause is thrown when there is one.
    private inline fun <T> rethrowingCause(block: () -> T): T {
        try {
            return block()
        } catch (e: Throwable) {
            // Method.invoke wraps a helper's exception in InvocationTargetException, and
            // rethrowing the cause surfaces the helper's own exception. A Throwable without a
            // cause, such as a failed cast inside the block, is rethrown unchanged.
            throw e.cause ?: e
        }
    }
}
