/*
 * Rebuilds every outgoing OkHttp request with a fixed series of extra headers, then hands the new
 * request down the chain. Header names and some values come from two private decoders in the
 * companion: decodeString runs a sixteen-round cipher over pairs of chars, and decodeWithKey runs
 * a keystream built from key and table chars. Both decoders resolve their helper methods by
 * reflection and keep them in ReflectionCache.methodCache. The per-request values come from
 * ClientTags, the Context's configuration locale and package name, Build.VERSION.RELEASE and a
 * fresh UUID. The companion counters are shared by all instances and calls, and the parity of the
 * steps derived from them picks branches, some of which throw.
 */
package com.zenmebex.internal

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import java.lang.reflect.Method
import java.util.Locale
import java.util.UUID

import okhttp3.Interceptor
import okhttp3.Response

/**
 * context may be null; the locale then resolves to null and the package-name headers go through
 * the null branches in intercept.
 */
class RequestHeadersInterceptor(private val context: Context?) : Interceptor {
	companion object {
		/**
		 * nameBytes is read by decodeBytes only when it must build more than one byte, and
		 * nameSeed feeds the base that decodeWithKey passes to decodeBytes.
		 */
		private var nameBytes: ByteArray? = null
		private var nameSeed: Int = 0
		/**
		 * These are step counters kept modulo 128 by the decoders and by intercept; code tests the
		 * parity of each step, not the stored value.
		 */
		private var branchStateA: Int = 0
		private var branchStateB: Int = 0
		private var interceptStateA: Int = 0
		private var interceptStateB: Int = 0
		/**
		 * decodeString uses these chars, so they must be set before any decoding runs; init does
		 * that before the first intercept call.
		 */
		private var secondHalfKey: Char = '\u0000'
		private var secondHalfExtra: Char = '\u0000'
		private var firstHalfKey: Char = '\u0000'
		private var firstHalfExtra: Char = '\u0000'
		/**
		 * decodeWithKey combines these three with one fixed mask, so each of them acts only
		 * through its masked value.
		 */
		private var streamKeyLong: Long = 0
		private var streamKeyInt: Int = 0
		private var streamKeyChar: Char = '\u0000'

		/**
		 * initStrings runs after nameSeed is cleared and replaces it with 214, so decodeWithKey
		 * later computes its base as 214 and 0xb = 2.
		 */
		init {
			nameSeed = 0
			initStrings()
			branchStateA = 0
			branchStateB = 1
			interceptStateA = 0
			interceptStateB = 1
			secondHalfKey = '\u1ff8'
			secondHalfExtra = '\u9476'
			firstHalfKey = '\u2c37'
			firstHalfExtra = '\ub2bc'
			streamKeyLong = 7306645764130280347L
			streamKeyInt = 916001691
			streamKeyChar = '\u47c3'
		}

		private fun initStrings() {
			nameBytes = byteArrayOf()
			nameSeed = 214
		}

		// Decodes the string two chars at a time; each pair runs through sixteen reflected cipher rounds.
		private fun decodeString(encoded: String, length: Int, out: Array<Any?>) {
			// The output array has the same size as the input and is filled two chars per pass, so
			// the length argument later picks the prefix that is kept.
			val source = encoded.toCharArray()
			val cursor = DecodeState()
			val decoded = CharArray(source.size)
			cursor.index = 0
			val pair = CharArray(2)
			while (cursor.index < source.size) {
				var index = cursor.index
				// With branchStateB at its initial 1, pairStep is 110, which is even, so two
				// neighbouring chars are read and all sixteen rounds run from round 0.
				val pairStep = branchStateB + 109
				branchStateA = pairStep % 128
				var sum = 58224
				var round: Int
				if (pairStep % 2 != 0) {
					pair[1] = source[index]
					pair[0] = source[index ushr 0]
					round = 1
				} else {
					pair[0] = source[index]
					index++
					pair[1] = source[index]
					round = 0
				}
				// Each round mixes one half using the other half, the running sum and a masked key
				// char, and the result replaces the mixed half. The high half is updated first and
				// the low half is then mixed with the new high half.
				while (round < 16) {
					val roundStep = branchStateB + 37
					branchStateA = roundStep % 128
					val high = pair[1]
					// The key char is XORed with a 64-bit mask and cut to its low 16 bits, so only
					// its masked value reaches the mix.
					val mixedLow = (pair[0].code + sum) xor ((pair[0].code shl 4) + ((firstHalfKey.code.toLong() xor 0x148be4801be7b593L).toInt() and 0xFFFF))
					val shiftedLow = pair[0].code ushr 5
					val extraLow = firstHalfExtra
					val cache = ReflectionCache.methodCache
					val newHigh = try {
						// Both halves share cache key 709207841, so whichever lookup runs first
						// resolves the class and method name once and every later round reuses it.
						var method = cache[709207841]
						if (method == null) {
							val owner = ReflectionCache.loadClass(View.MeasureSpec.getMode(0).toChar(),
									(ViewConfiguration.getEdgeSlop() shr 16) + 39,
									1353 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)) as Class<*>
							val start: Byte = -1
							val name = arrayOfNulls<Any>(1)
							// decodeBytes(15, -1, 0) gives size 1 - 0*2 = 1, so the method name is
							// a single char built without reading nameBytes.
							decodeBytes(15, start.toShort(), (start + 1).toByte().toShort(), name)
							val intType = Int::class.javaPrimitiveType
							method = owner.getMethod(name[0] as String, intType, intType, intType, intType)
							cache[709207841] = method
						}
						(method as Method).invoke(null, high.code, mixedLow, shiftedLow, extraLow.code) as Char
					} catch (e: Throwable) {
						// Method.invoke wraps an exception thrown by its target in
						// InvocationTargetException, so unwrapping the cause lets callers see the
						// helper's own exception.
						throw e.cause ?: e
					}
					pair[1] = newHigh
					val low = pair[0]
					val mixedHigh = (pair[1].code + sum) xor ((pair[1].code shl 4) + ((secondHalfKey.code.toLong() xor 0x148be4801be7b593L).toInt() and 0xFFFF))
					val shiftedHigh = pair[1].code ushr 5
					val extraHigh = secondHalfExtra
					val newLow = try {
						var method = cache[709207841]
						if (method == null) {
							val owner = ReflectionCache.loadClass(View.combineMeasuredStates(0, 0).toChar(),
									TextUtils.indexOf("", "") + 39,
									1353 - (ViewConfiguration.getScrollDefaultDelay() shr 16)) as Class<*>
							val start: Byte = -1
							val name = arrayOfNulls<Any>(1)
							decodeBytes(15, start.toShort(), (start + 1).toByte().toShort(), name)
							val intType = Int::class.javaPrimitiveType
							method = owner.getMethod(name[0] as String, intType, intType, intType, intType)
							cache[709207841] = method
						}
						(method as Method).invoke(null, low.code, mixedHigh, shiftedHigh, extraHigh.code) as Char
					} catch (e: Throwable) {
						throw e.cause ?: e
					}
					pair[0] = newLow
					// The sum starts at 58224 and drops by 40503 per round: 58224, 17721, -22782
					// and so on.
					sum -= 40503
					round++
					val endStep = branchStateB + 65
					branchStateA = endStep % 128
				}
				val position = cursor.index
				// Both chars of the pair are written before the reflected step moves cursor.index,
				// so the write positions always follow the cursor.
				decoded[position] = pair[0]
				decoded[position + 1] = pair[1]
				// Advances the cursor to the next pair.
				try {
					val cache = ReflectionCache.methodCache
					var method = cache[522067635]
					if (method == null) {
						val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
						val owner = ReflectionCache.loadClass((15034 - Drawable.resolveOpacity(0, 0)).toChar(),
								(if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 45,
								(ViewConfiguration.getMaximumFlingVelocity() shr 16) + 2843) as Class<*>
						val start: Byte = -1
						val name = arrayOfNulls<Any>(1)
						decodeBytes(14, start.toShort(), (start + 1).toByte().toShort(), name)
						method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
						cache[522067635] = method
					}
					(method as Method).invoke(null, cursor, cursor)
				} catch (e: Throwable) {
					throw e.cause ?: e
				}
			}
			// Only the first length chars are kept; a length greater than the input size makes the
			// String constructor throw IndexOutOfBoundsException.
			out[0] = String(decoded, 0, length)
		}

		/**
		 * Builds a string of 1 - span*2 chars. The first char comes from 119 - base, and each
		 * later char subtracts the next nameBytes entry, starting at index start + 5.
		 */
		private fun decodeBytes(base: Int, start: Short, span: Short, out: Array<Any?>) {
			val source = nameBytes
			var position = start + 4
			val size = 1 - span * 2
			var value = 119 - base
			val bytes = ByteArray(size)
			var written: Int
			if (source == null) {
				// Without a byte table, the first value is lowered by the size before it is
				// stored.
				value += -size
				written = 0
			} else {
				written = 0
			}
			while (true) {
				position++
				val next = written + 1
				bytes[written] = value.toByte()
				// The size test comes before any nameBytes read, so a size of 1 returns after
				// storing one byte.
				if (next == size) {
					// Each byte becomes one char with a zero high byte.
					out[0] = String(CharArray(size) { (bytes[it].toInt() and 0xFF).toChar() })
					return
				}
				value += -source!![position]
				written = next
			}
		}

		// Decodes the data with a key stream driven by the key and table chars and reflected steps.
		private fun decodeWithKey(shift: Int, data: String, table: String, seedChar: Char, key: String, out: Array<Any?>) {
			// With branchStateA at its initial 0, entryStep is 89, which is odd, so decoding runs;
			// an even step skips everything and ends in the NullPointerException at the bottom.
			val entryStep = branchStateA + 89
			branchStateB = entryStep % 128
			if (entryStep % 2 != 0) {
				val keyChars = key.toCharArray()
				val tableStep = branchStateA + 25
				branchStateB = tableStep % 128
				val tableChars = table.toCharArray()
				val dataChars = data.toCharArray()
				val state = DecodeState()
				val keyCopy = CharArray(keyChars.size)
				val tableCopy = CharArray(tableChars.size)
				System.arraycopy(keyChars, 0, keyCopy, 0, keyChars.size)
				System.arraycopy(tableChars, 0, tableCopy, 0, tableChars.size)
				// The key must hold at least one char and the table at least three, and keyCopy is
				// indexed by state.index % 4, so any data of four or more chars needs a key of
				// four chars. Work is done on copies, so the caller's strings stay unchanged.
				keyCopy[0] = (keyCopy[0].code xor seedChar.code).toChar()
				tableCopy[2] = (tableCopy[2].code + (shift and 0xFFFF)).toChar()
				val decoded = CharArray(dataChars.size)
				state.index = 0
				while (true) {
					// The finished string is only delivered when exitStep is odd; an even exitStep
					// throws NullPointerException even though the decoding is complete.
					if (state.index >= dataChars.size) {
						val result = String(decoded)
						val exitStep = branchStateA + 25
						branchStateB = exitStep % 128
						if (exitStep % 2 != 0) {
							out[0] = result
							return
						}
						throw NullPointerException()
					}
					val roundStep = branchStateB + 29
					branchStateA = roundStep % 128
					val cache = ReflectionCache.methodCache
					// tableIndex and keyIndex both come from reflected calls that take the current
					// state, so the positions that are read and overwritten change with every
					// char.
					val tableIndex = try {
						var method = cache[-949388321]
						if (method == null) {
							val classChar = (58282 - Color.argb(0, 0, 0, 0)).toChar()
							val uptime = SystemClock.elapsedRealtime()
							val owner = ReflectionCache.loadClass(classChar,
									(if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1) + 36,
									View.MeasureSpec.getMode(0) + 1806) as Class<*>
							// nameSeed 214 and 0xb gives 2, so start is -1 and the span passed in
							// is 0, again a one-char name.
							val base = (nameSeed and 0xb).toByte()
							val start = (base - 3).toByte()
							val name = arrayOfNulls<Any>(1)
							decodeBytes(base.toInt(), start.toShort(), (start + 1).toByte().toShort(), name)
							method = owner.getMethod(name[0] as String, Any::class.java)
							cache[-949388321] = method
						}
						(method as Method).invoke(null, state) as Int
					} catch (e: Throwable) {
						throw e.cause ?: e
					}
					val keyIndex = try {
						var method = cache[796049249]
						if (method == null) {
							val owner = ReflectionCache.loadClass(View.combineMeasuredStates(0, 0).toChar(),
									(ViewConfiguration.getEdgeSlop() shr 16) + 43,
									TextUtils.getOffsetBefore("", 0) + 682) as Class<*>
							val base: Byte = 1
							val start = (-base).toByte()
							val name = arrayOfNulls<Any>(1)
							decodeBytes(base.toInt(), start.toShort(), (start + 1).toByte().toShort(), name)
							method = owner.getMethod(name[0] as String, Any::class.java)
							cache[796049249] = method
						}
						(method as Method).invoke(null, state) as Int
					} catch (e: Throwable) {
						throw e.cause ?: e
					}
					// The key char at state.index % 4 is scaled by 32718 and given to the
					// reflected call together with the table char; that call returns nothing used
					// here and acts only through state.
					val mixedKey = keyCopy[state.index % 4].code * 32718
					val tableChar = tableCopy[tableIndex]
					try {
						var method = cache[-1746602943]
						if (method == null) {
							val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
							val owner = ReflectionCache.loadClass((59959
									- (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)).toChar(),
									(ViewConfiguration.getScrollDefaultDelay() shr 16) + 53,
									921 - View.MeasureSpec.getMode(0)) as Class<*>
							val base: Byte = 0
							val start = (base - 1).toByte()
							val name = arrayOfNulls<Any>(1)
							decodeBytes(base.toInt(), start.toShort(), (start + 1).toByte().toShort(), name)
							val intType = Int::class.javaPrimitiveType
							method = owner.getMethod(name[0] as String, Any::class.java, intType, intType)
							cache[-1746602943] = method
						}
						(method as Method).invoke(null, state, mixedKey, tableChar.code)
					} catch (e: Throwable) {
						throw e.cause ?: e
					}
					val mixedNext = keyCopy[keyIndex].code * 32718
					val nextTableChar = tableCopy[tableIndex]
					val updatedChar = try {
						var method = cache[1566419377]
						if (method == null) {
							val owner = ReflectionCache.loadClass((-16722164 - Color.rgb(0, 0, 0)).toChar(),
									39 - Color.red(0), TextUtils.indexOf("", "", 0) + 1119) as Class<*>
							val start: Byte = -1
							val name = arrayOfNulls<Any>(1)
							decodeBytes(54, start.toShort(), (start + 1).toByte().toShort(), name)
							val intType = Int::class.javaPrimitiveType
							method = owner.getMethod(name[0] as String, intType, intType)
							cache[1566419377] = method
						}
						(method as Method).invoke(null, mixedNext, nextTableChar.code) as Char
					} catch (e: Throwable) {
						throw e.cause ?: e
					}
					// The table slot and the key slot at keyIndex are both overwritten. The key
					// gets state.lastKey, which this method never writes, so it depends on the
					// reflected calls made on state.
					tableCopy[keyIndex] = updatedChar
					keyCopy[keyIndex] = state.lastKey
					val index = state.index
					val dataChar = dataChars[index]
					// The output char is the key char XOR the data char XOR three masked
					// constants. Only the low 16 bits survive toChar, so the 64-bit parts of the
					// stream and of the masks drop out.
					val stream = (keyCopy[keyIndex].code xor dataChar.code).toLong() xor (streamKeyLong xor 0x65666b9c3699139bL)
					decoded[index] = ((streamKeyInt.toLong() xor 0x65666b9c3699139bL).toInt().toLong() xor stream
							xor ((streamKeyChar.code.toLong() xor 0x65666b9c3699139bL).toInt() and 0xFFFF).toLong()).toInt().toChar()
					state.index = index + 1
				}
			}
			throw NullPointerException()
		}
	}

	override fun intercept(chain: Interceptor.Chain): Response {
		// With interceptStateA at its initial 0, entryStep is 63 and presentStep is 63 + 97 = 160,
		// which is even, so a non-empty primary tag counts as present.
		val entryStep = interceptStateA + 63
		interceptStateB = entryStep % 128
		val primary = ClientTags.primaryTag()
		val primaryPresent: Boolean
		if (primary.length > 0) {
			val presentStep = interceptStateB + 97
			interceptStateA = presentStep % 128
			primaryPresent = presentStep % 2 == 0
		} else {
			primaryPresent = false
		}
		val primaryUsable: Boolean
		if (primaryPresent) {
			val placeholder = arrayOfNulls<Any>(1)
			decodeString("", Drawable.resolveOpacity(0, 0) + 7, placeholder)
			// Kotlin's != compares content, so the primary tag is rejected only when its text
			// equals the decoded value; intern does not change that test.
			primaryUsable = primary != (placeholder[0] as String).intern()
		} else {
			primaryUsable = false
		}
		var tag: String? = if (primaryUsable) primary else null
		// The tag falls back from the primary to fallbackTag when that is non-empty, and otherwise
		// to a decoded default, so it is never null after this block.
		if (tag == null) {
			tag = ClientTags.fallbackTag()
			if (tag.length > 0) {
				val fallbackStep = interceptStateA + 71
				interceptStateB = fallbackStep % 128
			} else {
				tag = null
			}
			if (tag == null) {
				val placeholder = arrayOfNulls<Any>(1)
				decodeString("", 7 - Gravity.getAbsoluteGravity(0, 0), placeholder)
				tag = (placeholder[0] as String).intern()
			}
		}
		// An empty suffixTag is replaced by a decoded default, so the suffix is also non-null by
		// the time the combined header is built.
		val suffixRaw = ClientTags.suffixTag()
		var suffix: String? = if (suffixRaw.length > 0) suffixRaw else null
		if (suffix == null) {
			val placeholder = arrayOfNulls<Any>(1)
			decodeString("", 7 - KeyEvent.getDeadChar(0, 0), placeholder)
			suffix = (placeholder[0] as String).intern()
			val suffixStep = interceptStateB + 85
			interceptStateA = suffixStep % 128
		}
		val ctx = context
		val locale: Locale?
		if (ctx != null) {
			val resources: Resources? = ctx.resources
			if (resources != null) {
				val configuration: Configuration? = resources.configuration
				if (configuration != null) {
					// On API 24 and later the first entry of the configuration's locale list is
					// used; older releases read the single configuration.locale. A null Context,
					// Resources or Configuration leaves locale null.
					if (Build.VERSION.SDK_INT >= 24) {
						locale = configuration.locales.get(0)
					} else {
						locale = configuration.locale
						val localeStep = interceptStateA + 75
						interceptStateB = localeStep % 128
					}
				} else {
					locale = null
				}
			} else {
				locale = null
			}
		} else {
			locale = null
		}
		// The builder starts from the current request, and addHeader appends values, so any header
		// already present under the same name is kept beside the new one.
		var builder = chain.request().newBuilder()

		var out = arrayOfNulls<Any>(1)
		decodeWithKey(-1 - TextUtils.lastIndexOf("", '0', 0, 0), "", "",
				(-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(), "", out)
		var headerName = (out[0] as String).intern()
		out = arrayOfNulls(1)
		decodeString("", TextUtils.indexOf("", "", 0) + 7, out)
		// From here on, each header name and value is decoded just before its addHeader call, and
		// each result is interned.
		builder = builder.addHeader(headerName, (out[0] as String).intern())

		out = arrayOfNulls(1)
		decodeString("", 24 - TextUtils.indexOf("", "", 0), out)
		// This value is the platform release string taken as it is from Build.VERSION.
		builder = builder.addHeader((out[0] as String).intern(), Build.VERSION.RELEASE)

		val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
		out = arrayOfNulls(1)
		decodeWithKey(-1 - ImageFormat.getBitsPerPixel(0), "", "",
				(if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1).toChar(), "", out)
		// Tag and suffix are joined with a single space, giving a value of the form "primary
		// suffix".
		builder = builder.addHeader((out[0] as String).intern(), tag + " " + suffix)

		out = arrayOfNulls(1)
		decodeWithKey(View.resolveSizeAndState(0, 0, 0), "", "", TextUtils.indexOf("", "", 0).toChar(), "", out)
		headerName = (out[0] as String).intern()
		val language: String? = locale?.language
		// If the locale is unknown, an empty value is sent instead of leaving the header out.
		builder = builder.addHeader(headerName, language ?: "")

		out = arrayOfNulls(1)
		decodeString("", 21 - View.resolveSizeAndState(0, 0, 0), out)
		headerName = (out[0] as String).intern()
		var packageName: String? = context?.packageName
		// A null package name throws NullPointerException when packageStep is odd; otherwise an
		// empty string is sent.
		if (packageName == null) {
			val packageStep = interceptStateB + 41
			interceptStateA = packageStep % 128
			if (packageStep % 2 != 0) {
				throw NullPointerException()
			}
			packageName = ""
		}
		builder = builder.addHeader(headerName, packageName)

		out = arrayOfNulls(1)
		decodeString("", TextUtils.lastIndexOf("", '0') + 19, out)
		headerName = (out[0] as String).intern()
		val complexFloat = TypedValue.complexToFloat(0)
		out = arrayOfNulls(1)
		decodeWithKey(if (complexFloat > 0.0f) 1 else if (complexFloat == 0.0f) 0 else -1, "", "",
				(ImageFormat.getBitsPerPixel(0) + 1).toChar(), "", out)
		builder = builder.addHeader(headerName, (out[0] as String).intern())

		val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
		out = arrayOfNulls(1)
		decodeWithKey(ViewConfiguration.getMaximumDrawingCacheSize() shr 24, "", "",
				((if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1) + 6849).toChar(), "", out)
		headerName = (out[0] as String).intern()
		out = arrayOfNulls(1)
		decodeString("", 9 - View.MeasureSpec.makeMeasureSpec(0, 0), out)
		// The value of this header does not depend on the request or the device; it comes only
		// from the decoder.
		builder = builder.addHeader(headerName, (out[0] as String).intern())

		val maxVolume = AudioTrack.getMaxVolume()
		out = arrayOfNulls(1)
		decodeWithKey((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1, "", "",
				(android.os.Process.myPid() shr 22).toChar(), "", out)
		headerName = (out[0] as String).intern()
		out = arrayOfNulls(1)
		decodeWithKey(ViewConfiguration.getJumpTapTimeout() shr 16, "", "",
				(ImageFormat.getBitsPerPixel(0) + 1).toChar(), "", out)
		builder = builder.addHeader(headerName, (out[0] as String).intern())

		out = arrayOfNulls(1)
		decodeString("", 22 - View.MeasureSpec.makeMeasureSpec(0, 0), out)
		headerName = (out[0] as String).intern()
		out = arrayOfNulls(1)
		decodeWithKey(ViewConfiguration.getJumpTapTimeout() shr 16, "", "",
				(android.os.Process.myTid() shr 22).toChar(), "", out)
		builder = builder.addHeader(headerName, (out[0] as String).intern())

		out = arrayOfNulls(1)
		decodeWithKey(ViewConfiguration.getEdgeSlop() shr 16, "", "",
				(TextUtils.lastIndexOf("", '0', 0, 0) + 1).toChar(), "", out)
		headerName = (out[0] as String).intern()
		out = arrayOfNulls(1)
		decodeString("", (KeyEvent.getMaxKeyCode() shr 16) + 9, out)
		builder = builder.addHeader(headerName, (out[0] as String).intern())

		out = arrayOfNulls(1)
		decodeWithKey(ViewConfiguration.getTapTimeout() shr 16, "", "",
				TextUtils.indexOf("", "", 0).toChar(), "", out)
		headerName = (out[0] as String).intern()
		var ownPackageName: String? = context?.packageName
		// This repeats the package-name rule with the opposite parity: an even packageStep throws
		// and an odd one sends an empty string.
		if (ownPackageName == null) {
			val packageStep = interceptStateA + 85
			interceptStateB = packageStep % 128
			if (packageStep % 2 == 0) {
				throw NullPointerException()
			}
			ownPackageName = ""
		}
		builder = builder.addHeader(headerName, ownPackageName)

		val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
		out = arrayOfNulls(1)
		decodeString("", 14 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1), out)
		// UUID.randomUUID is called once per intercept, so every request, including one sent again
		// through this chain, carries a different value.
		builder = builder.addHeader((out[0] as String).intern(), UUID.randomUUID().toString())

		// Only the request is changed; the response from the rest of the chain is returned as it
		// is.
		return chain.proceed(builder.build())
	}
}
