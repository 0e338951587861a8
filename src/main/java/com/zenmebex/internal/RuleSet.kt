/*
 * A Gson-mapped rule set holds a union operation, a list of rules and an action set, and provides
 * value equality, hashing and a text form. The text form joins three labels produced by a private
 * decoding routine. That routine maps each input code through a key table and subtracts a shift.
 * The key table entries, the shift and the per-step advance come from static methods found by
 * reflection and cached under numeric keys in the shared ReflectionCache.methodCache. Companion
 * fields hold the key table, seed and mode flags, which each decode call reads, and the reflective
 * method names are built by a second routine that walks a byte table.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

/** @suppress */
data class RuleSet(
    @JsonAdapter(KeyedTypeAdapter::class)
    @SerializedName("union_operation") private val unionOperation: UnionOperation,
    @SerializedName("rules") private val rules: List<Rule>,
    @SerializedName("actions") private val actions: ActionSet
) {

    /** @suppress */
    companion object {
        /**
         * Passed to the reflectively resolved shift method, whose result is subtracted from every
         * decoded character.
         */
        private var keySeed = -871539675
        /**
         * Read only by methodName, and only when it builds a name longer than one byte.
         */
        private var scrambleBytes = ByteArray(0)
        private var useDefault = true
        private var keyChars = CharArray(0)
        /**
         * Together with useDefault this picks the decode path: runFlag true takes the byte path,
         * otherwise useDefault false takes the int-code path, and anything else takes the char
         * path.
         */
        private var runFlag: Boolean = true
        /**
         * Its low bits choose the base passed to methodName for the key-table conversion method.
         * With 219, the expression 219 and 5 gives 1.
         */
        private var seedValue: Int = 219

        /**
         * Decodes a string from one of three sources (byte source, int codes or chars),
         * using a key table and shift that are resolved through cached reflective methods.
         */
        @JvmStatic
        private fun decryptString(
            codes: IntArray?,
            offset: Int,
            chars: String?,
            bytesSource: String?
        ): String {
            // Stays null when no byte source is given, and the byte path's !! then throws.
            val bytes = bytesSource?.let { (it as java.lang.String).getBytes("") }
            val text = chars?.toCharArray()
            val state = DecodeState()
            var table = keyChars

            // Every entry of the key table is passed through a reflectively resolved method.
            val decoded = CharArray(table.size)
            // Replaces every key-table entry with the result of a reflective call. The method is
            // resolved on the first use and then read back from the cache under the same key.
            for (position in table.indices) {
                decoded[position] = try {
                    val cache = ReflectionCache.methodCache
                    var method: Any? = cache[1171116360]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (View.combineMeasuredStates(0, 0) + 58282).toChar(),
                            37 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
                            TextUtils.indexOf("", '0', 0, 0) + 1807
                        ) as Class<*>
                        // The name length passed is start + 1, which is 0 here, so methodName
                        // produces a one-character name.
                        val first = (seedValue and 5).toByte()
                        val start = (-first).toByte()
                        method = owner.getMethod(
                            methodName(first.toInt(), start, (start + 1).toByte().toShort()),
                            Int::class.javaPrimitiveType
                        )
                        cache.put(1171116360, method)
                    }
                    (method as Method).invoke(null, table[position].code) as Char
                } catch (e: Throwable) {
                    // Unwraps the invocation wrapper so the invoked method's own exception
                    // propagates; if there is no cause, the original throwable is rethrown.
                    throw e.cause ?: e
                }
            }
            // Later lookups index the converted table; the companion's keyChars field itself is
            // left unchanged.
            table = decoded

            // Computed once per call from keySeed and applied to every output character on all
            // three paths.
            val shift: Int = try {
                val cache = ReflectionCache.methodCache
                var method: Any? = cache[-1783601956]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        ExpandableListView.getPackedPositionType(0L).toChar(),
                        Color.green(0) + 41,
                        ExpandableListView.getPackedPositionType(0L) + 2802
                    ) as Class<*>
                    val start = (-1).toByte()
                    method = owner.getMethod(
                        methodName(56, start, (start + 1).toByte().toShort()),
                        Int::class.javaPrimitiveType
                    )
                    cache.put(-1783601956, method)
                }
                (method as Method).invoke(null, keySeed) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }

            // Each path needs its matching input to be non-null, or the !! throws a
            // NullPointerException.
            if (runFlag) {
                state.length = bytes!!.size
                val out = CharArray(state.length)
                state.index = 0
                // This loop advances nowhere itself. It ends only when the reflective step call
                // below has moved state.index up to state.length.
                while (true) {
                    val index = state.index
                    var length = state.length
                    if (index >= length) {
                        return String(out)
                    }
                    // Output is written in reverse: for length 3, index 0 reads bytes[2] and index
                    // 2 reads bytes[0]. The byte path adds offset before the table lookup, while
                    // the other two paths subtract it.
                    length--
                    out[index] = (table[bytes[length - index] + offset].code - shift).toChar()
                    // The cached step method receives the state to move on to the next position.
                    try {
                        val cache = ReflectionCache.methodCache
                        var method: Any? = cache[1100662938]
                        if (method == null) {
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val owner = ReflectionCache.loadClass(
                                ((if (zoomControlsTimeout < 0L) -1
                                else if (zoomControlsTimeout == 0L) 0 else 1) - 1).toChar(),
                                TextUtils.lastIndexOf("", '0') + 46,
                                1968 - KeyEvent.getModifierMetaStateMask().toByte()
                            ) as Class<*>
                            val first = 0.toByte()
                            val start = (first - 1).toByte()
                            method = owner.getMethod(
                                methodName(first.toInt(), start, (start + 1).toByte().toShort()),
                                Any::class.java,
                                Any::class.java
                            )
                            cache.put(1100662938, method)
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }

            // This path advances the index locally with index++, makes no reflective step call,
            // and writes the index back into state on each pass.
            if (!useDefault) {
                var index = 0
                state.length = codes!!.size
                val out = CharArray(state.length)
                while (true) {
                    state.index = index
                    index = state.index
                    var length = state.length
                    if (index >= length) {
                        break
                    }
                    length--
                    out[index] = (table[codes[length - index] - offset].code - shift).toChar()
                    index++
                }
                return String(out)
            }

            // Uses the same reflective step method, under cache key 1100662938, as the byte path,
            // so whichever path runs first resolves it for the other.
            state.length = text!!.size
            val out = CharArray(state.length)
            state.index = 0
            while (true) {
                val index = state.index
                var length = state.length
                if (index >= length) {
                    return String(out)
                }
                length--
                out[index] = (table[text[length - index].code - offset].code - shift).toChar()
                try {
                    val cache = ReflectionCache.methodCache
                    var method: Any? = cache[1100662938]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            TextUtils.indexOf("", "").toChar(),
                            TextUtils.getTrimmedLength("") + 45,
                            (ViewConfiguration.getDoubleTapTimeout() shr 16) + 1969
                        ) as Class<*>
                        val first = 0.toByte()
                        val start = (first - 1).toByte()
                        method = owner.getMethod(
                            methodName(first.toInt(), start, (start + 1).toByte().toShort()),
                            Any::class.java,
                            Any::class.java
                        )
                        cache.put(1100662938, method)
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        /** Builds a method name from the scramble table, starting at the given base value. */
        @JvmStatic
        private fun methodName(base: Int, start: Byte, length: Short): String {
            // The first table read is at start + 5, because tableIndex is incremented before it is
            // used.
            val table = scrambleBytes
            var tableIndex = start + 4
            // Each later byte equals the previous byte minus the next table entry, kept as an Int
            // and truncated to a byte only when stored.
            var value = base + 66
            // With length 0, size is 1, so one byte (base + 66) is written and returned before the
            // table is read.
            val size = length * 4 + 1
            val out = ByteArray(size)
            var position = -1
            val last = size - 1
            while (true) {
                position++
                tableIndex++
                out[position] = value.toByte()
                if (position == last) {
                    // Each byte becomes one char with a zero high byte.
                    return String(CharArray(size) { (out[it].toInt() and 0xff).toChar() })
                }
                value = -table[tableIndex] + value
            }
        }
    }

    /** @suppress */
    public fun getRules(): List<Rule> {
        return rules
    }

    /**@suppress  */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RuleSet) return false

        // The union operation is compared by identity, so equal but distinct instances make two
        // sets unequal. Actions and rules use their own equals.
        return unionOperation === other.unionOperation &&
                actions == other.actions &&
                rules == other.rules

    }

    /** @suppress */
    public fun getActions(): ActionSet {
        return actions

    }

    /**@suppress  */
    override fun hashCode(): Int {
        // Combines the same three fields that equals compares, so sets that compare equal always
        // get the same hash.
        var result: Int = unionOperation.hashCode()
        result = 31 * result + actions.hashCode()
        result = 31 * result + rules.hashCode()
        return result

    }

    /** @suppress */
    public fun getUnionOperation(): UnionOperation {
        return unionOperation

    }

    /**@suppress  */
    override fun toString(): String {
        // All three labels use an empty byte source and an offset that works out to 127, because
        // the platform calls return 0 or the character '0'. Each decoded label is interned.
        val first: String = (decryptString(
            null, View.MeasureSpec.makeMeasureSpec(0, 0) + 127, null, ""
        ) as java.lang.String).intern()
        val second: String = (decryptString(
            null, 127 - Color.green(0), null, ""
        ) as java.lang.String).intern()
        val third: String = (decryptString(
            null, AndroidCharacter.getMirror('0').code + 79, null, ""
        ) as java.lang.String).intern()
        // The output interleaves the labels with the fields in the order union operation, actions,
        // rules; the trailing empty string adds nothing.
        return first + unionOperation + second + actions + third + rules + ""

    }
}
