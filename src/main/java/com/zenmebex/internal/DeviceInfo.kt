package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

data class DeviceInfo(@SerializedName("id") private val id: String, @SerializedName("model") private val model: String, @SerializedName("manufacturer") private val manufacturer: String, @SerializedName("name") private val name: String, @SerializedName("brand") private val brand: String, @SerializedName("product") private val product: String, @SerializedName("hardware") private val hardware: String, @SerializedName("board") private val board: String, @SerializedName("bootloader") private val bootloader: String, @SerializedName("fingerprint") private val fingerprint: String, @SerializedName("has_nfc") private val hasNfc: Boolean) {
    private companion object {
        private val nameKey: ByteArray? = byteArrayOf()
        private val blockKeys: IntArray? = intArrayOf()
        private const val charKey: Int = 1880453936

        // Decrypts a string stored as 32-bit blocks with a 16-round Feistel scheme whose
        // primitives are resolved by reflection and cached.
        private fun decryptBlocks(data: IntArray, length: Int, out: Array<Any?>) {
            val state = CipherState()
            val block = CharArray(4)
            val chars = CharArray(data.size * 2)
            var keys = blockKeys
            if (keys != null) {
                val count = keys.size
                val unmasked = IntArray(count)
                var i = 0
                while (i < count) {
                    val key = keys[i]
                    val value = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                            val owner = ReflectionCache.loadClass((1 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)).toChar(), 48 - KeyEvent.keyCodeFromString(""), KeyEvent.keyCodeFromString("") + 2202) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 1, 0, name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        (method as Method).invoke(null, key) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    unmasked[i] = value
                    i++
                }
                keys = unmasked
            }
            val keyLength = keys!!.size
            val roundKeys = IntArray(keyLength)
            var source = blockKeys
            if (source != null) {
                val count = source.size
                val unmasked = IntArray(count)
                var i = 0
                while (i < count) {
                    val key = source[i]
                    val value = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass((KeyEvent.getMaxKeyCode() shr 16).toChar(), -16777168 - Color.rgb(0, 0, 0), Drawable.resolveOpacity(0, 0) + 2202) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 1, 0, name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        (method as Method).invoke(null, key) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    unmasked[i] = value
                    i++
                }
                source = unmasked
            }
            System.arraycopy(source!!, 0, roundKeys, 0, keyLength)
            state.position = 0
            while (true) {
                var position = state.position
                if (position >= data.size) {
                    out[0] = String(chars, 0, length)
                    return
                }
                block[0] = (data[position] shr 16).toChar()
                block[1] = data[position].toChar()
                block[2] = (data[position + 1] shr 16).toChar()
                position++
                block[3] = data[position].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                CipherState.transformKeys(roundKeys)
                for (round in 0 until 16) {
                    state.left = state.left xor roundKeys[round]
                    val mixed = CipherState.mix(state.left)
                    val next = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-598998207]
                        if (method == null) {
                            val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            val owner = ReflectionCache.loadClass((41401 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1)).toChar(), 42 - TextUtils.indexOf("", '0'), 768 - (ViewConfiguration.getPressedStateDuration() shr 16)) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                            cache[-598998207] = method
                        }
                        (method as Method).invoke(null, state, mixed, state, state) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = next
                }
                val left = state.left
                val swapped = state.right
                state.left = swapped
                state.right = left
                val right = left xor roundKeys[16]
                state.right = right
                val newLeft = swapped xor roundKeys[17]
                state.left = newLeft
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (right ushr 16).toChar()
                block[3] = right.toChar()
                CipherState.transformKeys(roundKeys)
                val offset = state.position
                chars[offset * 2] = block[0]
                chars[offset * 2 + 1] = block[1]
                chars[offset * 2 + 2] = block[2]
                chars[offset * 2 + 3] = block[3]
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[2060439031]
                    if (method == null) {
                        val ownerChar = (ExpandableListView.getPackedPositionChild(0L) + 1).toChar()
                        val pointLength = PointF.length(0.0f, 0.0f)
                        val owner = ReflectionCache.loadClass(ownerChar, (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 45, (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 2359) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 2, 0, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[2060439031] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        // Decrypts a string by shifting each char, mapping it reflectively, then optionally
        // rotating and reversing the result.
        private fun decryptChars(rotation: Int, source: String?, reverse: Boolean, length: Int, offset: Int, out: Array<Any?>) {
            val chars = source?.toCharArray()
            val state = DecodeState()
            var result = CharArray(length)
            state.index = 0
            while (state.index < length) {
                val index = state.index
                state.current = chars!![index]
                result[index] = (offset + state.current.code).toChar()
                val encoded = result[index]
                val decoded = try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[1872778960]
                    if (method == null) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val owner = ReflectionCache.loadClass((34358 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(), 40 - TextUtils.indexOf("", '0', 0, 0), 2568 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 8, 0, name)
                        method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache[1872778960] = method
                    }
                    (method as Method).invoke(null, encoded.code, charKey) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                result[index] = decoded
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[755709374]
                    if (method == null) {
                        val complexToFloat = TypedValue.complexToFloat(0)
                        val owner = ReflectionCache.loadClass((40374 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toChar(), (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1) + 42, TextUtils.indexOf("", '0', 0, 0) + 1159) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 9, 0, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[755709374] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            if (rotation > 0) {
                state.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.rotation, state.rotation)
                System.arraycopy(copy, state.rotation, result, 0, length - state.rotation)
            }
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    val index = state.index
                    reversed[index] = result[length - index - 1]
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[755709374]
                        if (method == null) {
                            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                            val owner = ReflectionCache.loadClass(((if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1) + 40373).toChar(), 42 - View.MeasureSpec.getSize(0), 1158 - Color.red(0)) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 9, 0, name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[755709374] = method
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                result = reversed
            }
            out[0] = String(result)
        }

        // Builds the name of a reflectively resolved method from the byte key.
        private fun decodeName(index: Int, seed: Byte, size: Short, out: Array<Any?>) {
            var position = 3 - index * 2
            val length = 1 - size * 4
            var value = seed + 112
            val key = nameKey
            val bytes = ByteArray(length)
            val last = length - 1
            if (key == null) {
                value += last
            }
            var i = 0
            while (true) {
                bytes[i] = value.toByte()
                position++
                if (i == last) {
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                val delta = key!![position]
                i++
                value += delta
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DeviceInfo) {
            return false
        }
        if (this.id != other.id || this.model != other.model || this.manufacturer != other.manufacturer || this.name != other.name || this.brand != other.brand) {
            return false
        }
        if (this.product != other.product || this.hardware != other.hardware || this.board != other.board || this.bootloader != other.bootloader) {
            return false
        }
        if (this.fingerprint != other.fingerprint || this.hasNfc != other.hasNfc) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return (((((((((((((((((((this.id.hashCode() * 31) + this.model.hashCode()) * 31) + this.manufacturer.hashCode()) * 31) + this.name.hashCode()) * 31) + this.brand.hashCode()) * 31) + this.product.hashCode()) * 31) + this.hardware.hashCode()) * 31) + this.board.hashCode()) * 31) + this.bootloader.hashCode()) * 31) + this.fingerprint.hashCode()) * 31) + (if (this.hasNfc) 1 else 0)
    }

    override fun toString(): String {
        var out = arrayOfNulls<Any>(1)
        decryptBlocks(intArrayOf(), 13 - ImageFormat.getBitsPerPixel(0), out)
        val idLabel = (out[0] as String).intern()
        out = arrayOfNulls(1)
        decryptChars(7 - (ViewConfiguration.getKeyRepeatTimeout() shr 16), "", false, 7 - TextUtils.indexOf("", '0'), 178 - TextUtils.indexOf("", ""), out)
        val modelLabel = (out[0] as String).intern()
        out = arrayOfNulls(1)
        decryptBlocks(intArrayOf(), 15 - (ViewConfiguration.getTapTimeout() shr 16), out)
        val manufacturerLabel = (out[0] as String).intern()
        val minVolume = AudioTrack.getMinVolume()
        out = arrayOfNulls(1)
        decryptBlocks(intArrayOf(), (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 7, out)
        val nameLabel = (out[0] as String).intern()
        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        val brandRotation = 8 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)
        out = arrayOfNulls(1)
        decryptChars(brandRotation, "", true, 8 - (ViewConfiguration.getLongPressTimeout() shr 16), (android.os.Process.myTid() shr 22) + 177, out)
        val brandLabel = (out[0] as String).intern()
        out = arrayOfNulls(1)
        decryptBlocks(intArrayOf(), AndroidCharacter.getMirror('0').code - 38, out)
        val productLabel = (out[0] as String).intern()
        out = arrayOfNulls(1)
        decryptBlocks(intArrayOf(), TextUtils.indexOf("", "") + 11, out)
        val hardwareLabel = (out[0] as String).intern()
        out = arrayOfNulls(1)
        decryptChars(2 - ExpandableListView.getPackedPositionChild(0L), "", true, 8 - View.resolveSizeAndState(0, 0, 0), 177 - Color.red(0), out)
        val boardLabel = (out[0] as String).intern()
        val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
        out = arrayOfNulls(1)
        decryptBlocks(intArrayOf(), (if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1) + 13, out)
        val bootloaderLabel = (out[0] as String).intern()
        out = arrayOfNulls(1)
        decryptBlocks(intArrayOf(), KeyEvent.keyCodeFromString("") + 14, out)
        val fingerprintLabel = (out[0] as String).intern()
        out = arrayOfNulls(1)
        decryptBlocks(intArrayOf(), TextUtils.indexOf("", '0') + 10, out)
        return idLabel + this.id + modelLabel + this.model + manufacturerLabel + this.manufacturer + nameLabel + this.name + brandLabel + this.brand + productLabel + this.product + hardwareLabel + this.hardware + boardLabel + this.board + bootloaderLabel + this.bootloader + fingerprintLabel + this.fingerprint + (out[0] as String).intern() + this.hasNfc + ""
    }
}
