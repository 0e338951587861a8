/*
 * Holds one analysis outcome as an immutable Parcelable value: an optional category, a mode, a
 * verified flag, the detailed AnalyseResult and an optional float score. The accessors, equals,
 * hashCode, toString and writeToParcel read the constructor fields. Along the way they also step
 * the shared companion counters flowCounter and flowMirror, which stay in 0..127 because of the
 * mod 128. writeToParcel writes the fields in a fixed order, and ParcelCreator reads them back in
 * that same order, with an int presence flag before each nullable field. toString builds its text
 * from labels that decodeString produces by mapping input through a remapped char table and
 * subtracting a shift, both obtained through reflective calls cached in
 * ReflectionCache.methodCache.
 */
package com.zenmebex.liveness.sdk.analysis.result

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.media.AudioTrack
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import analysis.request.AnalyseResult
import com.zenmebex.internal.DecodeState
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method

/**
 * The data class generates component and copy functions, but equals, hashCode and toString are
 * overridden below. All fields are private, and source and verified have no getter in this class.
 */
data class AnalysisResult3(
    private val category: AnalysisItem.Type?,
    private val source: AnalysisItem.Mode,
    private val verified: Boolean,
    private val details: AnalyseResult,
    private val score: Float? = null
) : Parcelable {

    fun getScore(): Float? {
        // Returns score unchanged, where null is the default meaning no score was given. Example
        // starting from flowCounter 0: step is 107, so flowMirror becomes 107. nextStep is 107 +
        // 87 = 194, so flowCounter becomes 66 and, since 194 is even, the score is returned.
        val step = flowCounter + 107
        flowMirror = step % 128
        val mirror = flowMirror
        step % 2
        val result = score
        val nextStep = mirror + 87
        flowCounter = nextStep % 128
        if (nextStep % 2 == 0) {
            return result
        }
        throw NullPointerException()
    }

    fun getCategory(): AnalysisItem.Type? {
        // Both steps start from one read of flowCounter and both write only flowMirror, so the
        // second write replaces the first. Category may be null, because the constructor and
        // ParcelCreator both allow it.
        val step = flowCounter
        val firstStep = step + 103
        flowMirror = firstStep % 128
        firstStep % 2
        val result = category
        val nextStep = step + 111
        flowMirror = nextStep % 128
        nextStep % 2
        return result
    }

    fun getDetails(): AnalyseResult {
        // Returns the details object. As in getCategory, both steps come from one read of
        // flowCounter and the later write to flowMirror wins. Example: flowCounter 0 leaves
        // flowMirror at 29.
        val step = flowCounter
        val firstStep = step + 13
        flowMirror = firstStep % 128
        firstStep % 2
        val result = details
        val nextStep = step + 29
        flowMirror = nextStep % 128
        if (nextStep % 2 != 0) {
            return result
        }
        val failure = 90 / 0
        return result
    }

    override fun describeContents(): Int {
        // Returns 0, declaring no file descriptors in the parcelled form. The counter steps before
        // it change only the companion state.
        val step = flowMirror + 111
        flowCounter = step % 128
        val counter = flowCounter
        step % 2
        val nextStep = counter + 77
        flowMirror = nextStep % 128
        nextStep % 2
        return 0
    }

    override fun equals(other: Any?): Boolean {
        // Checks identity first, then type, then category, source, verified, details and score in
        // that order. It returns false at the first field that differs.
        var step = flowCounter
        val entry = step + 67
        flowMirror = entry % 128
        if (entry % 2 == 0) {
            val failure = 89 / 0
            if (this === other) {
                step += 99
                flowMirror = step % 128
                step % 2
                return true
            }
        } else if (this === other) {
            step += 99
            flowMirror = step % 128
            step % 2
            return true
        }
        // Any object that is not an AnalysisResult3, including null, is unequal. Past this check
        // Kotlin smart-casts other, so otherResult is the same reference typed as this class.
        if (other !is AnalysisResult3) {
            return false
        }
        val otherResult = other
        if (category != otherResult.category) {
            step += 23
            flowMirror = step % 128
            step % 2
            return false
        }
        if (source != otherResult.source) {
            return false
        }
        if (verified != otherResult.verified) {
            return false
        }
        // details is compared with AnalyseResult's own equals, so equality here depends on how
        // that class defines it.
        if (details != otherResult.details) {
            val nextStep = flowMirror + 51
            flowCounter = nextStep % 128
            nextStep % 2
            return false
        }
        // Compared as objects so that the boxed Float equality applies
        if ((score as Any?) != (otherResult.score as Any?)) {
            val nextStep = flowMirror + 35
            flowCounter = nextStep % 128
            if (nextStep % 2 == 0) {
                return false
            }
            val failure = 2 / 0
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Combines the same five fields that equals compares, so equal objects give equal hashes.
        // A null category or null score contributes 0, and verified contributes 1 or 0.
        val categoryValue = category
        var scoreHash = 0
        val hashCode: Int
        if (categoryValue == null) {
            val step = flowMirror + 51
            flowCounter = step % 128
            step % 2
            hashCode = 0
        } else {
            hashCode = categoryValue.hashCode()
        }
        // Example: null category, source hash s, verified true, details hash d and null score give
        // ((31s + 1) * 31 + d) * 31. The arithmetic is Int and overflows silently.
        val partial = (hashCode * 31 + source.hashCode()) * 31
        val verifiedHash = if (verified) 1 else 0
        val combined = ((partial + verifiedHash) * 31 + details.hashCode()) * 31
        val scoreValue = score
        if (scoreValue == null) {
            val step = flowMirror + 29
            flowCounter = step % 128
            val counter = flowCounter
            step % 2
            val nextStep = counter + 41
            flowMirror = nextStep % 128
            nextStep % 2
        } else {
            scoreHash = scoreValue.hashCode()
        }
        return combined + scoreHash
    }

    override fun toString(): String {
        // Concatenates five decoded labels with the category, source, verified, details and score
        // values, in that order. A null category or score prints as null. Each label offset is 127
        // or 126 adjusted by a value taken from a platform query.
        val minVolume = AudioTrack.getMinVolume()
        // The sign of the minimum volume, as -1, 0 or 1, is added to 127 here, while the fifth
        // offset subtracts the same sign from 127.
        val firstOffset = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 127
        val firstOut = arrayOfNulls<Any>(1)
        // decodeString is called with null codes and chars and only the byte-string argument set.
        // It returns its text through the one-slot out array, which is then cast to String and
        // interned.
        decodeString(null, firstOffset, null, "", firstOut)
        val firstLabel = (firstOut[0] as String).intern()
        val categoryText = category.toString()
        val secondOffset = 127 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
        val secondOut = arrayOfNulls<Any>(1)
        decodeString(null, secondOffset, null, "", secondOut)
        val secondLabel = (secondOut[0] as String).intern()
        val sourceText = source.toString()
        val thirdOffset = 127 - KeyEvent.normalizeMetaState(0)
        val thirdOut = arrayOfNulls<Any>(1)
        decodeString(null, thirdOffset, null, "", thirdOut)
        val thirdLabel = (thirdOut[0] as String).intern()
        val verifiedValue = verified
        val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
        val fourthOffset = 126 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)
        val fourthOut = arrayOfNulls<Any>(1)
        decodeString(null, fourthOffset, null, "", fourthOut)
        val fourthLabel = (fourthOut[0] as String).intern()
        val detailsText = details.toString()
        val nextMinVolume = AudioTrack.getMinVolume()
        val fifthOffset = 127 - (if (nextMinVolume > 0.0f) 1 else if (nextMinVolume == 0.0f) 0 else -1)
        val fifthOut = arrayOfNulls<Any>(1)
        decodeString(null, fifthOffset, null, "", fifthOut)
        // score is appended through String.plus, so a null score becomes the text null rather than
        // throwing.
        val text = firstLabel + categoryText + secondLabel + sourceText + thirdLabel + verifiedValue +
            fourthLabel + detailsText + (fifthOut[0] as String).intern() + score + ""
        val step = flowCounter + 39
        flowMirror = step % 128
        step % 2
        return text
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes category as a presence int followed by the enum name, then the source name, then
        // verified as 1 or 0, then the details' own parcel form, then score as a presence int
        // followed by the float. ParcelCreator must read in exactly this order, or every later
        // field is misread.
        val step = flowMirror + 71
        flowCounter = step % 128
        step % 2
        val categoryValue = category
        if (categoryValue == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(categoryValue.name)
            val nextStep = flowCounter + 63
            flowMirror = nextStep % 128
            nextStep % 2
        }
        parcel.writeString(source.name)
        val verifiedFlag: Int
        if (verified) {
            val nextStep = flowCounter + 125
            flowMirror = nextStep % 128
            nextStep % 2
            verifiedFlag = 1
        } else {
            verifiedFlag = 0
        }
        parcel.writeInt(verifiedFlag)
        // details writes itself inline rather than as a nested Parcelable, which is why the reader
        // calls AnalyseResult.CREATOR.createFromParcel directly.
        details.writeToParcel(parcel, flags)
        val scoreValue = score
        if (scoreValue == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(scoreValue)
        }
    }

    class ParcelCreator() : Parcelable.Creator<AnalysisResult3> {
        /**
         * Reverses writeToParcel, where a presence int of 0 means null for category and score.
         * Enum constants are rebuilt with valueOf, so an unknown name throws
         * IllegalArgumentException, and a missing string fails at the !! operator.
         */
        override fun createFromParcel(parcel: Parcel) = AnalysisResult3(
            category = if (parcel.readInt() == 0) null else AnalysisItem.Type.valueOf(parcel.readString()!!),
            source = AnalysisItem.Mode.valueOf(parcel.readString()!!),
            verified = parcel.readInt() != 0,
            details = AnalyseResult.CREATOR.createFromParcel(parcel),
            score = if (parcel.readInt() == 0) null else parcel.readFloat()
        )

        /**
         * Creates a typed array of the requested size with every slot null.
         */
        override fun newArray(size: Int) = arrayOfNulls<AnalysisResult3?>(size)
    }

    companion object {
        /**
         * Process-wide state shared by every instance: the decode table and key, the two
         * input-mode flags, the name byte table and seed, and the counters. None of it is
         * synchronized.
         */
        private var charTable: CharArray? = null
        private var charKey = 0
        private var useCharInput = false
        private var useByteInput = false
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        // State counters stepped by the decoder and by each member
        private var decodeCounter = 0
        private var decodeMirror = 0
        private var flowCounter = 0
        private var flowMirror = 0

        /**
         * Companion initializers run in declaration order. This block fills the name bytes,
         * counters and char table before CREATOR is assigned, so decodeString and decodeName find
         * their tables set once the class is loaded.
         */
        init {
            nameSeed = 0
            initNameBytes()
            decodeCounter = 0
            decodeMirror = 1
            flowCounter = 0
            flowMirror = 1
            initCharTable()
        }

        @JvmField
        val CREATOR: Parcelable.Creator<AnalysisResult3> = ParcelCreator()

        init {
            val step = flowCounter + 91
            flowMirror = step % 128
            if (step % 2 == 0) {
                val failure = 22 / 0
            }
        }

        // Decodes a hidden string from int codes, chars or bytes through the remapped char table
        private fun decodeString(codes: IntArray?, offset: Int, chars: String?, bytesSource: String?, out: Array<Any?>) {
            var source: Any? = bytesSource
            // Decoding happens in the branch taken when decodeMirror + 31 is even. With the
            // initial decodeMirror of 1 that sum is 32, so the first call takes this branch.
            val entry = decodeMirror + 31
            decodeCounter = entry % 128
            if (entry % 2 == 0) {
                if (bytesSource != null) {
                    source = (bytesSource as java.lang.String).getBytes("")
                    val step = decodeCounter + 7
                    decodeMirror = step % 128
                    step % 2
                }
                val bytes = source as ByteArray?
                val charInput = chars?.toCharArray()
                val cursor = DecodeState()
                var table = charTable
                // When a char table exists, each entry is passed through a reflectively found
                // static method that takes an int and returns a Char. Decoding then uses this
                // mapped copy, and charTable itself is left unchanged.
                if (table != null) {
                    val step = decodeMirror + 89
                    decodeCounter = step % 128
                    step % 2
                    val length = table.size
                    val mapped = CharArray(length)
                    for (index in 0 until length) {
                        val loopStep = decodeCounter + 43
                        decodeMirror = loopStep % 128
                        loopStep % 2
                        val original = table[index]
                        val charValue = try {
                            val args = arrayOf<Any?>(original.code)
                            val methodCache = ReflectionCache.methodCache
                            // Resolved methods are cached under a fixed int key, so the class load
                            // and name decoding run only on the first cache miss.
                            var method = methodCache[1171116360]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    (58282 - KeyEvent.getDeadChar(0, 0)).toChar(),
                                    37 - (ViewConfiguration.getMaximumFlingVelocity() shr 16),
                                    View.MeasureSpec.getSize(0) + 1806
                                ) as Class<*>
                                val base: Byte = 1
                                val count = (base - 1).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeName(base.toShort(), count.toShort(), count, name)
                                method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                methodCache[1171116360] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            // Reflection wraps failures in InvocationTargetException, so
                            // rethrowing the cause surfaces the invoked method's own exception.
                            // When there is no cause, the caught throwable itself is rethrown.
                            throw e.cause ?: e
                        }
                        mapped[index] = charValue
                    }
                    table = mapped
                }
                val key = charKey
                // shift comes from passing charKey to a second reflected int-to-int method. It is
                // subtracted from every decoded char code, in whichever input path runs.
                val shift = try {
                    val args = arrayOf<Any?>(key)
                    val methodCache = ReflectionCache.methodCache
                    var method = methodCache[-1783601956]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                            41 - TextUtils.indexOf("", ""),
                            2802 - TextUtils.indexOf("", "", 0)
                        ) as Class<*>
                        val base = (nameSeed and 0xba).toByte()
                        val count: Byte = 0
                        val name = arrayOfNulls<Any>(1)
                        decodeName(base.toShort(), count.toShort(), count, name)
                        method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        methodCache[-1783601956] = method
                    }
                    (method as Method).invoke(null, *args) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Byte input takes precedence over char input, and char input takes precedence
                // over int codes. Because initCharTable sets both flags, the byte path is the one
                // used.
                if (useByteInput) {
                    val input = bytes!!
                    cursor.limit = input.size
                    val decoded = CharArray(cursor.limit)
                    cursor.position = 0
                    // Output is filled front to back from the input read back to front: position p
                    // takes input[limit - 1 - p]. For a 3-element input, positions 0, 1, 2 read
                    // indices 2, 1, 0. The table index is the signed byte value plus offset.
                    while (true) {
                        val position = cursor.position
                        var limit = cursor.limit
                        if (position >= limit) {
                            out[0] = String(decoded)
                            return
                        }
                        limit--
                        decoded[position] = (table!![input[limit - position] + offset].code - shift).toChar()
                        // The cursor is passed as both arguments to a reflected two-argument
                        // method. That method has to advance cursor.position, because this loop
                        // never increments the position itself.
                        try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = cursor
                            args[0] = cursor
                            val methodCache = ReflectionCache.methodCache
                            var method = methodCache[1100662938]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    Color.alpha(0).toChar(),
                                    Color.green(0) + 45,
                                    ExpandableListView.getPackedPositionGroup(0L) + 1969
                                ) as Class<*>
                                val base: Byte = 0
                                val count = base
                                val name = arrayOfNulls<Any>(1)
                                decodeName(base.toShort(), count.toShort(), count, name)
                                method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                                methodCache[1100662938] = method
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                }
                // Walks the input in reverse like the byte path, but the table index is the char
                // code minus offset rather than plus it. The loop breaks and then stores the
                // result instead of returning from inside.
                if (useCharInput) {
                    val input = charInput!!
                    cursor.limit = input.size
                    val decoded = CharArray(cursor.limit)
                    cursor.position = 0
                    var step = decodeMirror + 85
                    decodeCounter = step % 128
                    while (true) {
                        step % 2
                        val position = cursor.position
                        var limit = cursor.limit
                        if (position >= limit) {
                            break
                        }
                        limit--
                        decoded[position] = (table!![input[limit - position].code - offset].code - shift).toChar()
                        try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = cursor
                            args[0] = cursor
                            val methodCache = ReflectionCache.methodCache
                            var method = methodCache[1100662938]
                            if (method == null) {
                                val first = (MotionEvent.axisFromString("") + 1).toChar()
                                val length = PointF.length(0.0f, 0.0f)
                                val owner = ReflectionCache.loadClass(
                                    first,
                                    45 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1),
                                    ImageFormat.getBitsPerPixel(0) + 1970
                                ) as Class<*>
                                val base: Byte = 0
                                val count = base
                                val name = arrayOfNulls<Any>(1)
                                decodeName(base.toShort(), count.toShort(), count, name)
                                method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                                methodCache[1100662938] = method
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        step = decodeCounter + 9
                        decodeMirror = step % 128
                    }
                    out[0] = String(decoded)
                    return
                }
                // The int-code path advances its own index instead of calling the reflected step
                // method, writing index back to cursor.position each round. codes must be non-null
                // here, or the !! operator throws.
                var index = 0
                val input = codes!!
                cursor.limit = input.size
                val decoded = CharArray(cursor.limit)
                while (true) {
                    cursor.position = index
                    index = cursor.position
                    var limit = cursor.limit
                    if (index >= limit) {
                        break
                    }
                    limit--
                    decoded[index] = (table!![input[limit - index] - offset].code - shift).toChar()
                    index++
                }
                out[0] = String(decoded)
                return
            }
            throw NullPointerException()
        }

        // Builds a reflective member name from the name byte table
        private fun decodeName(base: Short, count: Short, offset: Byte, out: Array<Any?>) {
            // Produces a string of count * 3 + 1 chars. The first byte is base + 66, and each
            // later byte is the running value minus the next nameBytes entry, read from index
            // offset * 2 + 4 onward. For example, count 0 gives length 1, so the loop returns
            // after the first byte without touching the table.
            var value = base + 66
            val table = nameBytes
            val length = count * 3 + 1
            var index = offset * 2 + 4
            val result = ByteArray(length)
            var position: Int
            // With no table, the start value becomes index minus the base value and index moves on
            // by one. The later table reads still use the !! operator.
            if (table == null) {
                value = -value + index
                index++
                position = 0
            } else {
                position = 0
            }
            while (true) {
                val next = position + 1
                // toByte keeps only the low 8 bits, so the running value can leave byte range
                // without error. When the bytes become chars they are read as unsigned, giving
                // codes 0..255.
                result[position] = value.toByte()
                if (next == length) {
                    out[0] = String(CharArray(length) { (result[it].toInt() and 0xFF).toChar() })
                    return
                }
                value = -table!![index] + value
                index++
                position = next
            }
        }

        /**
         * nameSeed is later masked with 0xba to form the base that decodeName receives when
         * resolving the shift method's name.
         */
        private fun initNameBytes() {
            nameBytes = ByteArray(0)
            nameSeed = 124
        }

        /**
         * Sets the table, key and both input flags that decodeString reads. Because useByteInput
         * is true after this runs, decodeString always takes the byte path.
         */
        private fun initCharTable() {
            charTable = charArrayOf()
            charKey = -871539208
            useCharInput = true
            useByteInput = true
        }
    }
}
