/*
 * Manages files in the app's private directories: it saves a bitmap as a JPEG, zips a list of
 * bitmaps, hands out or clears working files and directories, copies a decrypted bundled asset to
 * a temporary file, and re-encodes a video with Media3 Transformer. Directory names, file suffixes
 * and reflected class and method names are built at run time by the private decoders from integer
 * arguments and byte tables. Resolved Method objects are kept in ReflectionCache.methodCache under
 * integer keys, and that cache is also used by the listener class. getMediaSet suspends until its
 * listener resumes the coroutine.
 */
package com.zenmebex.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.MediaSource
import androidx.media3.common.MediaItem
import androidx.media3.effect.FrameDropEffect
import androidx.media3.transformer.DefaultMuxer
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.reflect.Method
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.suspendCoroutine

object getShortActionDuration {

    /**
     * Byte tables read by decodeReflectionString, decodeMethodName and decodeKeyedMethodName; each
     * decoder treats its table as a run of deltas applied to a starting byte.
     */
    private val reflectionTable = byteArrayOf()
    private val methodNameTable = byteArrayOf()
    private val keyedMethodNameTable = byteArrayOf()
    /**
     * Passed as the second int to the reflected per-char method in decodeString.
     */
    private const val charKey = 1880454056
    /**
     * Split into its high and low 32-bit halves, each xored with the caller's key, to form the two
     * stream keys.
     */
    private const val streamKey = 6060169321460125649L
    /**
     * These three constants are each xored with the same 64-bit mask and folded into every output
     * char of decodeKeyedString.
     */
    private const val keyedSeed = -849329201608716371L
    private const val keyedShift = 916001691
    private const val keyedChar = '\u139b'

    @JvmStatic
    fun saveBitmap(context: Context, bitmap: Bitmap): String? {
        // The bitmap goes into a private directory under a random UUID name plus a decoded suffix,
        // as JPEG at quality 100.
        val saveDir = context.getDir(decodeString(5 - signOf(TypedValue.complexToFloat(0)), "", true, KeyEvent.normalizeMetaState(0) + 8, 304 - TextUtils.getCapsMode("", 0, 0)), Context.MODE_PRIVATE)
        val imageFile = File(saveDir, UUID.randomUUID().toString() + decodeString(2 - signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0)), "", false, 4 - KeyEvent.getDeadChar(0, 0), Color.rgb(0, 0, 0) + 16777506))
        FileOutputStream(imageFile).use { fileOutputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
        }
        // If compress wrote no bytes, the empty file stays on disk and the caller gets null
        // instead of a path.
        if (imageFile.length() <= 0) return null
        return imageFile.absolutePath
    }

    @JvmStatic
    fun getAnalyses(): File {
        // The directory comes from the SDK-wide context, not from a parameter, so this overload
        // works without a caller context.
        val context = OzLivenessSDK.requireContext()
        val dir = context.getDir(decodeString(View.resolveSizeAndState(0, 0, 0) + 1, "", false, 4 - Color.green(0), signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f)) + 308), Context.MODE_APPEND)
        // getDir normally creates the directory already; mkdir only covers the case where it is
        // missing.
        if (!dir.exists()) { dir.mkdir() }
        val file = File(dir, decodeString(1 - KeyEvent.normalizeMetaState(0), "", false, (ViewConfiguration.getLongPressTimeout() shr 16) + 15, 299 - TextUtils.indexOf("", "", 0, 0)))
        // start over once the file has grown beyond 20000000000 bytes
        if (file.length() > 20000000000L) {
            // After deletion the check below recreates the file empty, so callers always get an
            // existing file.
            file.delete()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    @JvmStatic
    fun setAnalyses(context: Context, filename: String): File {
        // The file is created only when missing, so existing content is kept, and it is marked for
        // deletion on normal VM exit.
        val dir = context.getDir(decodeString(TextUtils.indexOf("", '0') + 6, "", false, MotionEvent.axisFromString("") + 9, Color.blue(0) + 306), Context.MODE_PRIVATE)
        if (!dir.exists()) { dir.mkdir() }
        return File(dir, filename).apply {
            if (!this.exists()) {
                this.createNewFile()
            }
            this.deleteOnExit()
        }
    }

    /**
     * Packs the bitmaps as JPEG entries into a new zip file; returns null if anything fails.
     */
    @JvmStatic
    fun setMediaSet(context: Context, bitmapList: List<Bitmap>, filePath: String? = null): File? {
        // Any exception, from compress, the zip stream or the file system, is swallowed and turned
        // into a null return; a partly written zip can remain.
        try {
            val saveDir = context.getDir(decodeString(3 - (KeyEvent.getMaxKeyCode() shr 16), "", true, 5 - (ViewConfiguration.getPressedStateDuration() shr 16), 302 - signOf(SystemClock.uptimeMillis())), Context.MODE_PRIVATE)
            // filePath is used as a base file name inside the private directory, not as a full
            // path; null falls back to a random UUID.
            val name = filePath ?: UUID.randomUUID().toString()
            val zipFile = File(saveDir, name + decodeString(((android.os.Process.getThreadPriority(0) + 20) shr 6) + 2, "", false, (android.os.Process.myPid() shr 22) + 4, 294 - ImageFormat.getBitsPerPixel(0)))
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zout ->
                val data = ByteArray(8192)
                bitmapList.forEach { bitmap ->
                    ByteArrayOutputStream().use { bos ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                        // Each entry gets a fresh UUID name, so two bitmaps never collide on an
                        // entry name.
                        val filename = UUID.randomUUID().toString() + decodeString(2 - (android.os.Process.myTid() shr 22), "", false, 4 - Color.blue(0), 290 - (ViewConfiguration.getLongPressTimeout() shr 16))
                        // add entry to zip file
                        zout.putNextEntry(ZipEntry(filename))
                        // copy the compressed image into the entry
                        BufferedInputStream(ByteArrayInputStream(bos.toByteArray())).use { bin ->
                            var len: Int
                            // read returns -1 at end of stream; also() stores the count in len
                            // before the comparison.
                            while (bin.read(data).also { len = it } != -1) {
                                zout.write(data, 0, len)
                            }
                        }
                    }
                }
            }
            // use has closed the zip stream by this point, so the archive is complete on disk.
            return zipFile
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Re-encodes the video of the source into a new file next to it and resumes with the updated source.
     */
    @JvmStatic
    suspend fun getMediaSet(source: MediaSource.FileSource): MediaSource = withContext(Dispatchers.Main) {
        // Runs on the main thread because Transformer must be built and started on a thread with a
        // Looper, and its listener callbacks come back there. The coroutine resumes only when the
        // listener calls the continuation.
        suspendCoroutine { continuation ->
            val parent = source.file.parent
            // The output goes into the same directory as the source, named with a decoded prefix
            // before the original file name.
            val file = File(parent, decodeKeyedString("", "", ((android.os.Process.getThreadPriority(0) + 20) shr 6).toChar(), "", (ViewConfiguration.getEdgeSlop() shr 16) - 456451752) + source.file.name)
            file.deleteOnExit()
            val mediaUri = Uri.fromFile(source.file)
            val mediaItem = MediaItem.fromUri(mediaUri)
            // The video effects list holds only a frame-drop effect targeting 15 frames per
            // second; the audio effects list is empty.
            val item = EditedMediaItem.Builder(mediaItem).setEffects(Effects(ArrayList(), listOf(FrameDropEffect.createDefaultFrameDropEffect(15.0f)))).build()
            val context = OzLivenessSDK.requireContext()
            // The muxer factory allows at most 3000 ms between samples across tracks.
            Transformer.Builder(context)
                .setMuxerFactory(DefaultMuxer.Factory(3000L))
                .addListener(getShortActionDurationGetMediaSetSetMediaSet(source, file, continuation))
                .build()
                .start(item, file.absolutePath)
        }
    }

    fun getAnalyses(context: Context): Result<Boolean?> {
        return runCatching {
            // getDir creates the directory when it is absent, and takeIf keeps it only if it is a
            // directory.
            val dir = context.getDir(decodeString(((android.os.Process.getThreadPriority(0) + 20) shr 6) + 5, "", true, 7 - signOf(ExpandableListView.getPackedPositionForChild(0, 0)), 304 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)), Context.MODE_PRIVATE)
                .takeIf { it.exists() && it.isDirectory }
            // The Result wraps null when no directory was kept, the deleteRecursively outcome
            // otherwise, or a failure if anything threw.
            dir?.deleteRecursively()
        }
    }

    fun setAnalyses(context: Context): Result<Boolean?> {
        return runCatching {
            // Same clearing logic as the overload above, applied to a directory with a different
            // decoded name.
            val dir = context.getDir(decodeString(53 - AndroidCharacter.getMirror('0').code, "", false, signOf(ViewConfiguration.getGlobalActionKeyTimeout()) + 7, signOf(ExpandableListView.getPackedPositionForChild(0, 0)) + 307), Context.MODE_PRIVATE)
                .takeIf { it.exists() && it.isDirectory }
            dir?.deleteRecursively()
        }
    }

    /**
     * Copies the decrypted bundled asset into a new temporary file.
     */
    fun setMediaSet(context: Context): File {
        val id = UUID.randomUUID().toString()
        // The temporary file comes from setAnalyses(context, name), so it lands in that private
        // directory and is marked for deletion on exit.
        val file = setAnalyses(context, id + decodeString(signOf(ViewConfiguration.getGlobalActionKeyTimeout()) + 2, "", true, (ViewConfiguration.getTapTimeout() shr 16) + 4, 277 - android.os.Process.getGidForName("")))
        FileOutputStream(file).use { output ->
            val assets = context.assets
            val table = reflectionTable
            // The asset name is decoded from entries of reflectionTable used as length, start and
            // base.
            val assetName = decodeReflectionString((table[30] + 1).toByte().toInt(), table[47].toInt(), table[27].toInt())
            // the asset is opened reflectively
            val input = try {
                // The owner class and its one-String method are both named by decoded strings; the
                // method is then invoked on the context's AssetManager.
                val owner = Class.forName(decodeReflectionString(28, table[26].toInt(), table[20].toInt()))
                val first = table[27]
                owner.getMethod(decodeReflectionString(first.toInt(), (first.toInt() or 0x2c).toByte().toInt(), table[39].toInt()), String::class.java)
                    .invoke(assets, assetName) as InputStream
            } catch (e: Throwable) {
                // Reflection wraps thrown exceptions; rethrowing the cause lets callers see the
                // original exception type.
                throw e.cause ?: e
            }
            // The asset stream is wrapped in a decrypting stream with a null IV before being
            // copied.
            val decrypted = setAnalyses(input, -393131629 - TextUtils.getCapsMode("", 0, 0), 8 - Gravity.getAbsoluteGravity(0, 0), (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1, null)
            // copyTo reads until the decrypted stream ends and writes everything into the
            // temporary file.
            decrypted.copyTo(output)
        }
        return file
    }

    /**
     * Builds the two int keys from streamKey: keys[0] is its high 32 bits xor key, and keys[1] is
     * its low 32 bits xor key. Six or fewer rounds sets the short-rounds flag, and the result is
     * wrapped so it does not support mark.
     */
    private fun setAnalyses(stream: InputStream, key: Int, rounds: Int, mode: Int, iv: ByteArray?): InputStream {
        val keys = IntArray(2)
        val seed = streamKey
        keys[0] = (seed ushr 32).toInt() xor key
        keys[1] = key xor seed.toInt()
        val shortRounds = rounds <= 6
        return NonMarkableInputStream(com.zenmebex.internal.setMediaSet(stream, keys, iv, rounds, shortRounds, mode))
    }

    /**
     * Each output char is offset plus the source char's code, passed through a reflected (int,
     * int) to Char method with charKey. A second reflected call takes the state object twice, and
     * the loop relies on it to advance state.setAnalyses. source must hold at least length chars.
     */
    private fun decodeString(rotation: Int, source: String, reverse: Boolean, length: Int, offset: Int): String {
        val chars = source.toCharArray()
        val state = DecodeState()
        var result = CharArray(length)
        state.setAnalyses = 0
        while (state.setAnalyses < length) {
            val index = state.setAnalyses
            state.setMediaSet = chars[index]
            result[index] = (offset + state.setMediaSet.code).toChar()
            val current = result[index]
            result[index] = try {
                cachedMethod(1872778960, {
                    ReflectionCache.loadClass((34359 - signOf(SystemClock.uptimeMillis())).toChar(), 40 - TextUtils.lastIndexOf("", '0'), 2567 - (ViewConfiguration.getScrollBarSize() shr 8))
                }, { decodeMethodName(0, 0, 1) }, Integer.TYPE, Integer.TYPE).invoke(null, current.code, charKey) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            try {
                cachedMethod(755709374, {
                    ReflectionCache.loadClass(((ViewConfiguration.getDoubleTapTimeout() shr 16) + 40374).toChar(), Color.rgb(0, 0, 0) + 16777258, 1159 - signOf(android.os.Process.getElapsedCpuTime()))
                }, { decodeMethodName(0, 0, 0) }, Any::class.java, Any::class.java).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        // Rotates left by rotation, which must not exceed length: with length 5 and rotation 2,
        // "abcde" becomes "cdeab", because the first two chars are copied to index 3 and the rest
        // to index 0.
        if (rotation > 0) {
            state.getAnalyses = rotation
            val copy = CharArray(length)
            System.arraycopy(result, 0, copy, 0, length)
            System.arraycopy(copy, 0, result, length - state.getAnalyses, state.getAnalyses)
            System.arraycopy(copy, state.getAnalyses, result, 0, length - state.getAnalyses)
        }
        // Reverses the decoded chars; here too the loop counter is advanced only by the reflected
        // call.
        if (reverse) {
            val reversed = CharArray(length)
            state.setAnalyses = 0
            while (state.setAnalyses < length) {
                val index = state.setAnalyses
                reversed[index] = result[length - index - 1]
                try {
                    cachedMethod(755709374, {
                        ReflectionCache.loadClass((40374 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).toChar(), signOf(ViewConfiguration.getScrollFriction()) + 41, 1158 - Color.green(0))
                    }, { decodeMethodName(0, 0, 0) }, Any::class.java, Any::class.java).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            result = reversed
        }
        return String(result)
    }

    /**
     * Copies head into the key chars and middle into the mix chars, then xors the first key char
     * with firstKey and adds the low 16 bits of shift to the third mix char. head must be
     * non-empty and middle at least three chars long. One output char is produced per tail char.
     */
    private fun decodeKeyedString(tail: String, middle: String, firstKey: Char, head: String, shift: Int): String {
        val headChars = head.toCharArray()
        val middleChars = middle.toCharArray()
        val tailChars = tail.toCharArray()
        val state = StatusChange()
        val keyChars = headChars.copyOf()
        val mixChars = middleChars.copyOf()
        keyChars[0] = (keyChars[0].code xor firstKey.code).toChar()
        mixChars[2] = (mixChars[2].code + shift.toChar().code).toChar()
        val result = CharArray(tailChars.size)
        state.getMediaSet = 0
        while (state.getMediaSet < tailChars.size) {
            // The indices first and second are read from the state object through reflected
            // getters.
            val first = try {
                cachedMethod(-949388321, {
                    ReflectionCache.loadClass((58282 - (ViewConfiguration.getLongPressTimeout() shr 16)).toChar(), 37 - TextUtils.getCapsMode("", 0, 0), 1805 - ImageFormat.getBitsPerPixel(0))
                }, { decodeKeyedMethodName(0, 0x34, 0) }, Any::class.java).invoke(null, state) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val second = try {
                cachedMethod(796049249, {
                    ReflectionCache.loadClass((1 - signOf(SystemClock.uptimeMillis())).toChar(), signOf(android.os.Process.getElapsedCpuTime()) + 42, 681 - KeyEvent.getModifierMetaStateMask().toByte())
                }, { decodeKeyedMethodName(0, 0x35, 0) }, Any::class.java).invoke(null, state) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // The key char at index mod 4 is scaled by 32718 and passed with the current mix char
            // to a reflected method that updates state.
            val scaled = keyChars[state.getMediaSet % 4].code * 32718
            val mixChar = mixChars[first]
            try {
                cachedMethod(-1746602943, {
                    ReflectionCache.loadClass((59959 - (ViewConfiguration.getScrollDefaultDelay() shr 16)).toChar(), 53 - (ViewConfiguration.getTouchSlop() shr 8), signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0)) + 921)
                }, { decodeKeyedMethodName(0, 0x36, 0) }, Any::class.java, Integer.TYPE, Integer.TYPE).invoke(null, state, scaled, mixChar.code)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val scaledSecond = keyChars[second].code * 32718
            val mixSecond = mixChars[first]
            mixChars[second] = try {
                cachedMethod(1566419377, {
                    ReflectionCache.loadClass((ExpandableListView.getPackedPositionGroup(0L) + 55052).toChar(), 39 - Drawable.resolveOpacity(0, 0), 1120 - signOf(SystemClock.elapsedRealtimeNanos()))
                }, { decodeKeyedMethodName(0, 0, 0) }, Integer.TYPE, Integer.TYPE).invoke(null, scaledSecond, mixSecond.code) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // The reflected call leaves its result in state.AnalysisRequest, which becomes the key
            // char at index second.
            keyChars[second] = state.AnalysisRequest
            val index = state.getMediaSet
            val tailChar = tailChars[index]
            // Only keyChars[second] and the tail char change per character; the three constant
            // terms are the same every time. Because the sum is narrowed to a Char, only the low
            // 16 bits of each term matter.
            val mixed = (keyChars[second].code xor tailChar.code).toLong() xor
                    (keyedSeed xor 0x65666b9c3699139bL) xor
                    (keyedShift.toLong() xor 0x65666b9c3699139bL).toInt().toLong() xor
                    (keyedChar.code.toLong() xor 0x65666b9c3699139bL).toInt().toChar().code.toLong()
            result[index] = mixed.toInt().toChar()
            // Unlike decodeString, this loop advances its own counter.
            state.getMediaSet = index + 1
        }
        return String(result)
    }

    /**
     * Produces 1 - count * 2 bytes. The first is 121 - base, and each later one subtracts the next
     * table byte. With count 0, as in every call here, a single byte is written and the table is
     * never read.
     */
    private fun decodeMethodName(start: Int, count: Int, base: Int): String {
        var position = 3 - start * 4
        var value = 121 - base
        val size = 1 - count * 2
        val bytes = ByteArray(size)
        var written = 0
        while (true) {
            bytes[written++] = value.toByte()
            position++
            if (written == size) return asciiString(bytes)
            value -= methodNameTable[position]
        }
    }

    /**
     * Produces length + 4 bytes. The first is 112 - base, and each later one adds the next
     * reflectionTable byte minus 1, starting after index start + 4.
     */
    private fun decodeReflectionString(length: Int, start: Int, base: Int): String {
        var value = 112 - base
        var position = start + 4
        val size = length + 4
        val bytes = ByteArray(size)
        var written = 0
        while (true) {
            bytes[written++] = value.toByte()
            if (written == size) return asciiString(bytes)
            position++
            value = value + reflectionTable[position] - 1
        }
    }

    /**
     * The first byte is base + 65, and each later one subtracts a table byte starting at 4 - start
     * * 3. With count 0 only that first byte is written.
     */
    private fun decodeKeyedMethodName(start: Int, base: Int, count: Int): String {
        var value = base + 65
        var position = 4 - start * 3
        val size = count * 2 + 1
        val bytes = ByteArray(size)
        bytes[0] = value.toByte()
        var written = 1
        while (written != size) {
            val delta = keyedMethodNameTable[position]
            position++
            value -= delta
            bytes[written++] = value.toByte()
        }
        return asciiString(bytes)
    }

    // each byte becomes one char with a zero high byte
    private fun asciiString(bytes: ByteArray): String {
        return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
    }

    // looks the method up once and keeps it in the shared cache
    private fun cachedMethod(key: Int, owner: () -> Any?, name: () -> String, vararg parameterTypes: Class<*>): Method {
        val cache = ReflectionCache.methodCache
        var method = cache[key]
        if (method == null) {
            method = (owner() as Class<*>).getMethod(name(), *parameterTypes)
            cache[key] = method
        }
        return method as Method
    }

    /**
     * Maps a value to -1, 0 or 1; the Float and Double versions also return -1 for NaN, since NaN
     * is neither above nor equal to zero.
     */
    private fun signOf(value: Long): Int = if (value < 0L) -1 else if (value == 0L) 0 else 1

    private fun signOf(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

    private fun signOf(value: Double): Int = if (value > 0.0) 1 else if (value == 0.0) 0 else -1
}
