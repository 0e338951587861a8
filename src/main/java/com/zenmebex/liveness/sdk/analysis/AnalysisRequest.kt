/*
 * Describes a liveness analysis job and starts it. A builder collects analysis items, media
 * sources and metadata, refuses an empty request, and hands its collections to the private
 * constructor. `execute` wraps the request and a listener in a fresh `AnalysisService` and returns
 * the service's `Cancellable`; results come back through `AnalysisListener`, with progress as an
 * `Outcome`. The companion helpers build method names and texts from byte and char tables, and
 * call round functions found by reflection. Each such method is looked up once and then reused
 * from `ReflectionCache.methodCache` under a fixed integer key.
 */
package com.zenmebex.liveness.sdk.analysis

import com.zenmebex.internal.AnalysisService
import com.zenmebex.internal.AnalysisServiceOptions
import com.zenmebex.internal.CipherState
import com.zenmebex.internal.DecodeState
import com.zenmebex.internal.ClientProvider
import com.zenmebex.internal.CryptoEngineProvider
import com.zenmebex.internal.OzAbstractMediaCompanion
import com.zenmebex.internal.ReflectionCache
import com.zenmebex.liveness.sdk.analysis.result.AnalysisItem
import com.zenmebex.liveness.sdk.analysis.result.AnalysisResult
import com.zenmebex.liveness.sdk.core.Cancellable
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.MediaSource
import java.lang.reflect.Method
import app.crypto.AnalysisError
import oz.liveness.sdk.analysis.errors.EmptyAnalysisException
import oz.liveness.sdk.analysis.errors.EmptyRequestException

/**
 * Runs a reflective call and rethrows the cause of a failure when there is one.
 */
private inline fun <T> unwrapInvocation(block: () -> T): T =
  try {
    block()
  } catch (e: Throwable) {
    // `Method.invoke` wraps a target's exception in an `InvocationTargetException`, so rethrowing
    // the cause lets callers see the real exception. A throwable with no cause, such as one raised
    // directly in the block, is rethrown unchanged.
    throw e.cause ?: e
  }

/**
 * Class to describe analyses to be run by the SDK.
 */
class AnalysisRequest private constructor(
  val analyses: List<AnalysisItem>,
  val models: Set<MediaSource>,
  val metadata: HashMap<String, String>,
  val sessionId: String?
) {


  /**
   * `AnalysisListener.onResult` receives one of these cases: a `Detection` carrying counters for a
   * media source, or the `Cancelled` singleton.
   */
  sealed class Outcome {

    /**
     * As a data class, its `equals`, `hashCode` and `copy` cover all five properties; `mode` may
     * be null.
     */
    data class Detection(
      val model: MediaSource,
      val clock: Int,
      val total: Int,
      val range: Int,
      val mode: Int?
    ) : Outcome() {

      /**
       * Joins a decoded label before each property, and a null `mode` is printed as "null". Each
       * label is interned, so repeated calls share one String instance per label.
       */
      override fun toString(): String =
        decodeText("", 21).intern() + model +
          decodeText("", 8).intern() + clock +
          decodeText("", 7).intern() + total +
          decodeText("", 14).intern() + range +
          decodeText("", 13).intern() + mode + ""

      companion object {
        /**
         * `decodeRoundMethodName` reads this table, and its element 0 seeds the names resolved in
         * `mixRound` and `advanceCursor`.
         */
        private val roundNameBytes = byteArrayOf()
        private val key0 = '\u49b1'
        private val key1 = '\u8e5a'
        private val key2 = '\u78e3'
        private val key3 = '\u1cd4'

        /**
         * Decodes an obfuscated text by running 16 rounds over each pair of characters.
         */
        private fun decodeText(encoded: String, length: Int): String {
          val input = encoded.toCharArray()
          val cursor = DecodeState()
          val output = CharArray(input.size)
          cursor.index = 0
          val block = CharArray(2)
          // The input is consumed two characters at a time, so it needs an even number of
          // characters. Only `advanceCursor` changes `cursor.index`, so the loop ends only through
          // that call.
          while (cursor.index < input.size) {
            var position = cursor.index
            block[0] = input[position]
            position++
            block[1] = input[position]
            // Each of the 16 rounds lowers `sum` by 40503: 58224, then 17721, then -22782, and so
            // on. Within a round, `block[1]` is first remixed from `block[0]`, and then `block[0]`
            // is remixed from the new `block[1]`, so the order of the two steps matters.
            var sum = 58224
            for (round in 0 until 16) {
              block[1] = mixRound(
                block[1],
                (block[0].code + sum) xor ((block[0].code shl 4) + keyPart(key2)),
                block[0].code ushr 5,
                key3
              )
              block[0] = mixRound(
                block[0],
                (block[1].code + sum) xor ((block[1].code shl 4) + keyPart(key0)),
                block[1].code ushr 5,
                key1
              )
              sum -= 40503
            }
            output[cursor.index] = block[0]
            output[cursor.index + 1] = block[1]
            advanceCursor(cursor)
          }
          // Only the first `length` characters are kept, which drops any trailing characters that
          // the pair layout produced; `length` must not exceed the input size.
          return String(output, 0, length)
        }

        /**
         * The conversion to Int and then to Char keeps only the low 16 bits, so the result equals
         * `key.code` xor 0xB593.
         */
        private fun keyPart(key: Char): Int =
          (key.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code

        /**
         * The four-int static method is resolved on the first call and cached under key 709207841.
         * Later calls skip the class load and the name decoding.
         */
        private fun mixRound(value: Char, sum: Int, shifted: Int, key: Char): Char = unwrapInvocation {
          val cache = ReflectionCache.methodCache
          var method = cache.get(709207841)
          if (method == null) {
            val type = ReflectionCache.loadClass(0.toChar(), 39, 1353) as Class<*>
            val seed = roundNameBytes[0]
            val intType = Int::class.java
            method = type.getMethod(decodeRoundMethodName(seed, seed.toShort(), seed), intType, intType, intType, intType)
            cache.put(709207841, method)
          }
          (method as Method).invoke(null, value.code, sum, shifted, key.code) as Char
        }

        /**
         * The two-argument method gets the same cursor for both arguments. Its return value is
         * discarded, so it matters only for what it does to `cursor`.
         */
        private fun advanceCursor(cursor: DecodeState) {
          unwrapInvocation {
            val cache = ReflectionCache.methodCache
            var method = cache.get(522067635)
            if (method == null) {
              val type = ReflectionCache.loadClass(15034.toChar(), 45, 2843) as Class<*>
              val seed = roundNameBytes[0]
              method = type.getMethod(
                decodeRoundMethodName(seed, seed.toShort(), (seed + 1).toByte()),
                Any::class.java,
                Any::class.java
              )
              cache.put(522067635, method)
            }
            (method as Method).invoke(null, cursor, cursor)
          }
        }

        /**
         * The first byte is `valueKey + 104`, and each later byte subtracts the next table entry,
         * starting at `indexKey * 4 + 4`. For example, `indexKey` 0 with `lengthKey` -2 gives a
         * length of 5 and reads `table[4]` through `table[7]`. ISO-8859-1 maps each byte to
         * exactly one char.
         */
        private fun decodeRoundMethodName(indexKey: Byte, lengthKey: Short, valueKey: Byte): String {
          val table = roundNameBytes
          var index = indexKey * 4 + 4
          val length = 1 - lengthKey * 2
          var value = valueKey + 104
          val bytes = ByteArray(length)
          var position = 0
          while (true) {
            bytes[position++] = value.toByte()
            if (position == length) return String(bytes, Charsets.ISO_8859_1)
            value -= table[index]
            index++
          }
        }
      }
    }

    object Cancelled : Outcome()

  }

  /**
   * Listener for the results of an analysis request
   */
  interface AnalysisListener {

    /**
     * Callback to notify about an error
     */
    fun onError(error: AnalysisError)

    /**
     * Callback to deliver the analysis result
     */
    fun onSuccess(analysisResult: AnalysisResult)

    /**
     * Callback to notify about an outcome
     */
    fun onResult(analyzingResult: Outcome)
  }

  /**
   * Builder to create an object of [AnalysisRequest]
   */
  class AnalysisRequestBuilder {

    /**
     * The builder keeps this state and hands it to the request without copying it.
     */
    private var sessionId: String? = null
    private val analyses = mutableListOf<AnalysisItem>()
    private val models = mutableSetOf<MediaSource>()
    private val metadata = HashMap<String, String>()

    /**
     * Add a new `AnalysisItem` to the request.
     * @throws EmptyAnalysisException if the item has no media
     */
    fun addAnalysis(item: AnalysisItem): AnalysisRequestBuilder = apply {
      // The check runs before the item is added, so a rejected item leaves the builder unchanged.
      if (item.media.isEmpty()) throw EmptyAnalysisException(item)
      analyses += item
    }

    /**
     * Create the actual `AnalysisRequest`
     * @throws EmptyRequestException if neither analyses nor models were added
     */
    fun build(): AnalysisRequest {
      // Either kind of content is enough on its own. Only `addAnalysis` fills a collection here,
      // so `build` succeeds only after at least one `addAnalysis` call.
      if (models.isEmpty() && analyses.isEmpty()) {
        throw EmptyRequestException()
      }

      // The request gets the builder's own collections, so adding analyses to the same builder
      // later also changes a request that was already built.
      return AnalysisRequest(
        analyses = analyses,
        models = models,
        metadata = metadata,
        sessionId = sessionId
      )
    }
  }

  /**
   * Run this request via [AnalysisService].
   */
  fun execute(listener: AnalysisListener): Cancellable {
    // Each call builds its own service, with dependencies read from the SDK-wide providers at the
    // time of the call.
    val newService = AnalysisService(
        OzLivenessSDK.sdkCore,
        ClientProvider.client,
        CryptoEngineProvider.engine,
        OzLivenessSDK.config,
        OzLivenessSDK.sdkScope,
        AnalysisServiceOptions.options,
    )

    // The returned `Cancellable` comes from the service, and all results reach `listener`.
    return newService.analyze(this, listener)
  }

  companion object {
    private val helperNameBytes = byteArrayOf()
    private val companionNameBytes = byteArrayOf()
    private val cipherAlphabet = charArrayOf()
    private val cipherWidthKey = '\uf5c6'

    /**
     * Combines both halves into one value and hands it to the media companion with code 203.
     */
    @JvmStatic
    fun forwardToCompanion(low: Long, high: Long) {
      // The upper 32 bits of `high` shift out, and a negative `low` also flips the upper half
      // through sign extension. For example, low = 0x5 and high = 0x1 give 0x1_00000005.
      val combined = low xor (high shl 32)
      // A static field is read with a null receiver, and the object it holds is the target of the
      // later invoke.
      val companion = OzAbstractMediaCompanion::class.java.getField("").get(null)
      unwrapInvocation {
        val converterName = decodeString(67.toByte(), "", 7).intern()
        // The combined value goes through a static `Long` method that takes a primitive long, and
        // the boxed result matches the `Long` parameter used below.
        val converted = Long::class.javaObjectType.getMethod(converterName, Long::class.java).invoke(null, combined)
        val seed = companionNameBytes[10]
        val nameKey = (seed + 1).toByte()
        OzAbstractMediaCompanion::class.java
          .getDeclaredMethod(
            decodeCompanionMethodName(nameKey.toShort(), nameKey, seed),
            Int::class.java,
            Long::class.javaObjectType
          )
          .invoke(companion, 203, converted)
      }
    }

    /**
     * Decodes an obfuscated string by substituting character pairs in a table.
     */
    private fun decodeString(offset: Byte, encoded: String, length: Int): String {
      // Each pair of characters is decoded by looking up a grid of `width` columns laid out row by
      // row in `alphabet`.
      val input = encoded.toCharArray()
      val state = CipherState()
      val alphabet = CharArray(cipherAlphabet.size) { translateChar(cipherAlphabet[it]) }
      val width = translateChar(cipherWidthKey).code
      val output = CharArray(length)
      val pairedLength: Int
      // With an odd length, the last character has no partner and is only shifted by `offset`. For
      // example, length 7 pairs indices 0 to 5 and shifts index 6 alone.
      if (length % 2 != 0) {
        pairedLength = length - 1
        output[pairedLength] = (input[pairedLength].code - offset).toChar()
      } else {
        pairedLength = length
      }
      if (pairedLength > 1) {
        state.index = 0
        while (state.index < pairedLength) {
          val position = state.index
          val first = input[position]
          state.first = first
          val second = input[position + 1]
          state.second = second
          // A pair of equal characters is not looked up in the grid; both characters are only
          // shifted by `offset`.
          if (first == second) {
            output[position] = (first.code - offset).toChar()
            output[position + 1] = (second.code - offset).toChar()
          } else {
            // The helper gets the shared `state` and `width` and returns a column that is compared
            // with `state.firstColumn` just after; the code then reads the rows and columns from
            // `state`.
            val column = unwrapInvocation {
              val cache = ReflectionCache.methodCache
              var method = cache.get(1459370190)
              if (method == null) {
                val type = ReflectionCache.loadClass(0.toChar(), 41, 112) as Class<*>
                val objectType = Any::class.java
                val intType = Int::class.java
                method = type.getMethod(
                  "",
                  objectType, objectType, intType, objectType, objectType, intType, objectType,
                  objectType, intType, objectType, objectType, intType, objectType
                )
                cache.put(1459370190, method)
              }
              (method as Method).invoke(
                null,
                state, state, width, state, state, width, state, state, width, state, state, width, state
              ) as Int
            }
            val firstColumn = state.firstColumn
            // When the columns match, the first character comes from the second helper, and the
            // second comes from the second row in the first column.
            if (column == firstColumn) {
              val index = unwrapInvocation {
                val cache = ReflectionCache.methodCache
                var method = cache.get(2053797486)
                if (method == null) {
                  val type = ReflectionCache.loadClass(0.toChar(), 58, 2659) as Class<*>
                  val seed = helperNameBytes[3]
                  val name = decodeHelperMethodName(seed, seed, (seed + 1).toByte().toShort())
                  val objectType = Any::class.java
                  val intType = Int::class.java
                  method = type.getMethod(
                    name,
                    objectType, objectType, intType, intType, objectType, objectType,
                    intType, intType, objectType, intType, objectType
                  )
                  cache.put(2053797486, method)
                }
                (method as Method).invoke(
                  null,
                  state, state, width, width, state, state, width, width, state, width, state
                ) as Int
              }
              val secondIndex = state.secondRow * width + state.firstColumn
              output[state.index] = alphabet[index]
              output[state.index + 1] = alphabet[secondIndex]
            } else {
              val firstRow = state.firstRow
              val secondRow = state.secondRow
              if (firstRow != secondRow) {
                val secondIndex = secondRow * width + state.secondColumn
                output[state.index] = alphabet[firstRow * width + firstColumn]
                output[state.index + 1] = alphabet[secondIndex]
              } else {
                // In the same row, each column moves one step left and wraps around. Adding `width
                // - 1` before taking the modulo keeps the result non-negative: with width 5,
                // column 0 becomes 4.
                state.secondColumn = (state.secondColumn + width - 1) % width
                state.firstColumn = (firstColumn + width - 1) % width
                output[state.index] = alphabet[firstRow * width + state.secondColumn]
                output[state.index + 1] = alphabet[secondRow * width + state.firstColumn]
              }
            }
          }
          state.index += 2
        }
      }
      // The final xor covers every character, including the odd leftover that skipped the grid.
      for (i in 0 until length) {
        output[i] = (output[i].code xor 0x359a).toChar()
      }
      return String(output)
    }

    /**
     * This follows the same cache pattern under key -1726499333 and maps one char to another
     * through the resolved method.
     */
    private fun translateChar(value: Char): Char = unwrapInvocation {
      val cache = ReflectionCache.methodCache
      var method = cache.get(-1726499333)
      if (method == null) {
        val type = ReflectionCache.loadClass(35478.toChar(), 59, 1016) as Class<*>
        val seed = helperNameBytes[3]
        method = type.getMethod(decodeHelperMethodName(seed, seed, seed.toShort()), Int::class.java)
        cache.put(-1726499333, method)
      }
      (method as Method).invoke(null, value.code) as Char
    }

    /**
     * The first byte is `103 - valueKey * 4`, and each later byte adds `table[index] - 7`. The
     * index is raised before each read, so reading starts at `indexKey + 5`. With `lengthKey` 0
     * the name is 11 bytes long and reads ten entries.
     */
    private fun decodeCompanionMethodName(lengthKey: Short, valueKey: Byte, indexKey: Byte): String {
      val length = 11 - lengthKey * 4
      var index = indexKey + 4
      var value = 103 - valueKey * 4
      val table = companionNameBytes
      val bytes = ByteArray(length)
      var position = 0
      while (true) {
        bytes[position] = value.toByte()
        if (position == length - 1) return String(bytes, Charsets.ISO_8859_1)
        index++
        position++
        value = value + table[index] - 7
      }
    }

    /**
     * The first byte is `valueKey + 102`, and each later byte subtracts the next entry. For
     * example, `indexKey` = `lengthKey` = 1 gives a length of 4 and reads `table[1]` through
     * `table[3]`.
     */
    private fun decodeHelperMethodName(indexKey: Byte, lengthKey: Byte, valueKey: Short): String {
      var value = valueKey + 102
      val length = lengthKey * 3 + 1
      var index = 3 - indexKey * 3
      val table = helperNameBytes
      val bytes = ByteArray(length)
      var position = 0
      while (true) {
        bytes[position++] = value.toByte()
        index++
        if (position == length) return String(bytes, Charsets.ISO_8859_1)
        value -= table[index]
      }
    }
  }
}
