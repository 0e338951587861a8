/*
 * Holds two lists, positive and negative, read from JSON by Gson with each field passed through
 * the validate adapter, and gives them equality, hashing and a text form. The companion object
 * keeps mutable counters that equals, hashCode and toString update on every call, and their parity
 * chooses between branches. toString gets its two labels from decryptString, which finds its
 * helper methods by reflection, builds their names with decodeName and keeps them in
 * ReflectionCache.methodCache under fixed integer keys. The counters and cipherTable are static,
 * so every instance and thread shares them.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

/**
 * Gson reads the fields under the JSON keys positive and negative; the data class still generates
 * copy and componentN, while equals, hashCode and toString are overridden below.
 */
data class MetaDataLists(@field:JsonAdapter(validate::class) @field:SerializedName("positive") val positive: List<isVideooz_liveness_sdk_8_12_4_fullRelease>, @field:JsonAdapter(validate::class) @field:SerializedName("negative") val negative: List<isVideooz_liveness_sdk_8_12_4_fullRelease>) {

	companion object {
		private var nameBytes: ByteArray? = null
		private var nameKey: Int = 0
		// Branch counters of the string decoder; only their parity is checked
		private var cipherStepA: Int
		private var cipherStepB: Int
		// Branch counters of equals, hashCode and toString; only their parity is checked
		private var flowStepA: Int
		private var flowStepB: Int
		private var cipherTable: CharArray?
		private var cipherOffset: Int
		private var useCharInput: Boolean
		private var useByteInput: Boolean

		/**
		 * Runs once, when the companion is first used, so nameBytes is set before decodeName can
		 * read it. Starting cipherStepB at 1 makes the first decryptString step 124, which is even
		 * and takes the decoding branch.
		 */
		init {
			initNameBytes()
			cipherStepA = 0
			cipherStepB = 1
			flowStepA = 0
			flowStepB = 1
			cipherTable = charArrayOf()
			cipherOffset = -871539712
			useCharInput = true
			useByteInput = true
		}

		// Decodes an obfuscated string from one of the inputs into out[0]
		private fun decryptString(codes: IntArray?, offset: Int, chars: String?, bytes: String?, out: Array<Any?>) {
			// An even step enters the decoding body; an odd one goes straight to the throw at the
			// end.
			val step = cipherStepB + 123
			cipherStepA = step % 128
			if ((if (step % 2 != 0) 0 else 1) != 0) {
				val byteInput: ByteArray? = bytes?.toByteArray(charset(""))
				val charInput: CharArray?
				if ((if (chars != null) 54 else 32) != 32) {
					val check = cipherStepA + 37
					cipherStepB = check % 128
					if (check % 2 == 0) {
						chars!!.toCharArray()
						throw NullPointerException()
					}
					charInput = chars!!.toCharArray()
				} else {
					charInput = null
				}
				// The byte and char loops below never change state.index themselves, so they
				// advance only through the state object handed twice to the reflected method.
				val state = DecodeState()
				var table = cipherTable
				// Each char of cipherTable is passed to a reflected static method taking an int,
				// and the returned chars go into a local copy; cipherTable itself is left
				// unchanged.
				if (table != null) {
					val length = table.size
					val mapped = CharArray(length)
					var index = 0
					while ((if (index < length) 0 else 1) != 1) {
						val original = table[index]
						val mappedChar = try {
							val args = arrayOf<Any?>(original.code)
							val methodCache = ReflectionCache.methodCache
							var method = methodCache.get(1171116360)
							if (method == null) {
								val keyChar = (58282 - View.getDefaultSize(0, 0)).toChar()
								val threadTime = SystemClock.currentThreadTimeMillis()
								val loadedClass = ReflectionCache.loadClass(keyChar,
										(if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) + 36,
										Color.rgb(0, 0, 0) + 16779022) as Class<*>
								val zero: Byte = 0
								val name = arrayOfNulls<Any>(1)
								decodeName(55, zero, zero.toShort(), name)
								method = loadedClass.getMethod(name[0] as String, Int::class.javaPrimitiveType)
								methodCache.put(1171116360, method)
							}
							(method as Method).invoke(null, *args) as Char
						} catch (e: Throwable) {
							throw e.cause ?: e
						}
						mapped[index] = mappedChar
						index++
						val next = cipherStepB + 51
						cipherStepA = next % 128
					}
					table = mapped
				}
				// Every decoded char has this value subtracted, and it comes from passing
				// cipherOffset to a second reflected int method.
				val offsetValue = try {
					val args = arrayOf<Any?>(cipherOffset)
					val methodCache = ReflectionCache.methodCache
					var method = methodCache.get(-1783601956)
					if (method == null) {
						val loadedClass = ReflectionCache.loadClass((ViewConfiguration.getTouchSlop() shr 8).toChar(),
								(ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 41,
								Gravity.getAbsoluteGravity(0, 0) + 2802) as Class<*>
						val zero: Byte = 0
						val name = arrayOfNulls<Any>(1)
						decodeName(zero.toInt(), zero, zero.toShort(), name)
						method = loadedClass.getMethod(name[0] as String, Int::class.javaPrimitiveType)
						methodCache.put(-1783601956, method)
					}
					(method as Method).invoke(null, *args) as Int
				} catch (e: Throwable) {
					throw e.cause ?: e
				}
				// The inputs are tried in a fixed order: bytes, then chars, then codes. Both flags
				// are true after init, so the byte branch runs and returns.
				if (useByteInput) {
					state.length = byteInput!!.size
					val result = CharArray(state.length)
					state.index = 0
					while (true) {
						val index = state.index
						var length = state.length
						if (index >= length) {
							break
						}
						length--
						result[index] = (table!![byteInput[length - index] + offset].code - offsetValue).toChar()
						try {
							val args = arrayOfNulls<Any>(2)
							args[1] = state
							args[0] = state
							val methodCache = ReflectionCache.methodCache
							var method = methodCache.get(1100662938)
							if (method == null) {
								val loadedClass = ReflectionCache.loadClass((ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
										(ViewConfiguration.getMaximumFlingVelocity() shr 16) + 45,
										KeyEvent.getDeadChar(0, 0) + 1969) as Class<*>
								val zero: Byte = 0
								val name = arrayOfNulls<Any>(1)
								decodeName(56, zero, zero.toShort(), name)
								method = loadedClass.getMethod(name[0] as String, Any::class.java, Any::class.java)
								methodCache.put(1100662938, method)
							}
							(method as Method).invoke(null, *args)
						} catch (e: Throwable) {
							throw e.cause ?: e
						}
						val next = cipherStepB + 87
						cipherStepA = next % 128
					}
					out[0] = String(result)
					return
				}
				if (useCharInput) {
					val entry = cipherStepA + 85
					cipherStepB = entry % 128
					// This branch is reached only when useByteInput is false, and charInput is
					// null unless chars was given.
					state.length = charInput!!.size
					val result = CharArray(state.length)
					state.index = 0
					while (true) {
						val index = state.index
						var length = state.length
						if (index >= length) {
							out[0] = String(result)
							return
						}
						val next = cipherStepB + 103
						cipherStepA = next % 128
						length--
						result[index] = (table!![charInput[length - index].code - offset].code - offsetValue).toChar()
						try {
							val args = arrayOfNulls<Any>(2)
							args[1] = state
							args[0] = state
							val methodCache = ReflectionCache.methodCache
							var method = methodCache.get(1100662938)
							if (method == null) {
								val keyChar = TextUtils.getTrimmedLength("").toChar()
								val complexValue = TypedValue.complexToFloat(0)
								val loadedClass = ReflectionCache.loadClass(keyChar,
										45 - (if (complexValue > 0.0f) 1 else if (complexValue == 0.0f) 0 else -1),
										1969 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)) as Class<*>
								val zero: Byte = 0
								val name = arrayOfNulls<Any>(1)
								decodeName(56, zero, zero.toShort(), name)
								method = loadedClass.getMethod(name[0] as String, Any::class.java, Any::class.java)
								methodCache.put(1100662938, method)
							}
							(method as Method).invoke(null, *args)
						} catch (e: Throwable) {
							throw e.cause ?: e
						}
					}
				}
				// Unlike the two branches above, this loop advances its own local index and copies
				// it into state.index on each pass.
				var index = 0
				state.length = codes!!.size
				val result = CharArray(state.length)
				while (true) {
					state.index = index
					index = state.index
					var length = state.length
					if (index >= length) {
						break
					}
					length--
					result[index] = (table!![codes[length - index] - offset].code - offsetValue).toChar()
					index++
				}
				out[0] = String(result)
				return
			}
			throw NullPointerException()
		}

		// Decodes a method name used for reflective lookups into out[0]
		private fun decodeName(seed: Int, base: Byte, count: Short, out: Array<Any?>) {
			// Builds size = count * 4 + 1 bytes. The first byte is 122 - seed, and each later byte
			// is the previous value minus the next byte of nameBytes, starting at base * 3 + 4.
			// With count 0 the loop stops after the first byte and reads no source bytes.
			val size = count * 4 + 1
			val source = nameBytes
			var position = base * 3 + 4
			var current = 122 - seed
			val result = ByteArray(size)
			var index = -1
			val last = size - 1
			// With no source array, the start value becomes the start position minus last, and
			// position moves past it.
			if (source == null) {
				val start = position
				position++
				current = start + -last
				index = -1
			}
			while (true) {
				index++
				result[index] = current.toByte()
				if (index == last) {
					// The java.lang.String constructor taking a byte array and a high byte of 0
					// turns each byte into one char from 0 to 255, with no charset involved.
					out[0] = java.lang.String(result, 0)
					return
				}
				val delta = source!![position]
				position++
				current += -delta
			}
		}

		private fun initNameBytes() {
			nameBytes = byteArrayOf()
			nameKey = 72
		}
	}


	/**
	 * Identity returns true at once. For any other type the parity of flowStepB + 117 gives the
	 * result, so the first call, with flowStepB at 1, gives 118 and returns false. Otherwise both
	 * lists are compared with List equality, which checks elements in order.
	 */
	override fun equals(other: Any?): Boolean {
		if ((if (this === other) 0 else 1) != 1) {
			return true
		}
		if ((if (other !is MetaDataLists) 88 else 98) != 98) {
			val step = flowStepB + 117
			flowStepA = step % 128
			return step % 2 != 0
		}
		val data = other as MetaDataLists
		if (positive != data.positive) {
			return false
		}
		if ((if (negative != data.negative) 0 else 1) != 1) {
			return false
		}
		val step = flowStepA + 123
		flowStepB = step % 128
		if (step % 2 != 0) {
			return true
		}
		throw NullPointerException()
	}

	/**
	 * With flowStepA at 0 the step is 79, which is odd, so it takes the usual form
	 * positive.hashCode() * 31 + negative.hashCode(). An even step uses the shifted difference
	 * instead.
	 */
	override fun hashCode(): Int {
		val step = flowStepA + 79
		flowStepB = step % 128
		return if ((if (step % 2 == 0) 28 else 96) != 96) (positive.hashCode() ushr 2) - negative.hashCode()
		else positive.hashCode() * 31 + negative.hashCode()
	}

	/**
	 * Gives the first label, then positive, then the second label, then negative. Each label comes
	 * from decryptString, with the result passed back through a one-element array.
	 */
	override fun toString(): String {
		val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
		val firstOffset = 127 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)
		val first = arrayOfNulls<Any>(1)
		decryptString(null, firstOffset, null,
				"",
				first)
		val prefix = (first[0] as String).intern()
		val positiveText = positive.toString()
		// getMode(0) is UNSPECIFIED, which is 0, so secondOffset is 127.
		val secondOffset = View.MeasureSpec.getMode(0) + 127
		val second = arrayOfNulls<Any>(1)
		decryptString(null, secondOffset, null, "", second)
		val text = prefix + positiveText + (second[0] as String).intern() + negative + ""
		// Only the shared counter changes here; both branches return the same text.
		val step = flowStepA + 119
		flowStepB = step % 128
		if ((if (step % 2 != 0) 0 else 1) != 0) {
			val failure = 40 / 0
			return text
		}
		return text
	}
}
