/*
 * Wraps a folder ID that Gson reads and writes under "folder_id", and compares, hashes and prints
 * keys by that ID. Its toString builds a prefix at runtime through the companion's decode, which
 * maps input characters through a char table and subtracts a key, where both are first passed
 * through static methods found by reflection. invokeCached looks each such method up by an integer
 * key, names it with decodeName from the byte name table, and keeps it in
 * ReflectionCache.methodCache for later calls. The companion's init block must run before decode,
 * since it sets the tables, key and flags that decode reads.
 */
package analysis.request

import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.ViewConfiguration
import com.google.gson.annotations.SerializedName
import com.zenmebex.internal.DecodeState
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method

/**
 * Represents a Folder key
 * @property folderId id of a folder
 */
class FolderKey(@SerializedName("folder_id") private var folderId: String) {

    /*getters*/
    /** folder ID */
    fun getFolderId(): String = folderId

    /**
     * check that folderKeys are similar
     * @param other folderKey to check similarity
     * @return true if folder keys similar
     */
    override fun equals(other: Any?): Boolean {
        // Equality rests only on folderId, so two distinct objects with the same ID are equal;
        // hashCode uses the same field, which keeps the equals/hashCode contract for hash maps and
        // sets.
        return (this === other) || ((other is FolderKey) && (this.folderId == other.folderId))

    }

    override fun hashCode(): Int {
        return folderId.hashCode()
    }

    override fun toString(): String {
        // the prefix is decoded at runtime
        val result = arrayOfNulls<Any>(1)
        // Only the encoded argument is given; since init sets useByteInput to true, decode takes
        // its byte branch and ignores codes and text.
        decode(null, Color.green(0) + 127, null, "", result)
        // The decoded prefix goes before the ID, and a closing parenthesis is appended after it.
        return (result[0] as String).intern() + folderId + ")"
    }

    companion object {
        private var nameTable: ByteArray? = null
        private var nameTableSeed: Int = 0
        private var charTable: CharArray? = null
        private var charKey: Int = 0
        private var useCharInput: Boolean = false
        private var useByteInput: Boolean = false
        /**
         * initTables runs first, then the char table, key and both input flags are set; decode
         * reads every one of these fields.
         */
        init {
            initTables()
            charTable = charArrayOf()
            charKey = -871539711
            useCharInput = true
            useByteInput = true
        }

        private fun initTables() {
            nameTable = byteArrayOf()
            nameTableSeed = 51
        }

        /**
         * Decodes one of [codes], [text] or [encoded] (chosen by the flags) into [result] at index 0.
         * Characters are taken in reverse order and looked up in the char table.
         */
        private fun decode(codes: IntArray?, offset: Int, text: String?, encoded: String?, result: Array<Any?>) {
            // ISO_8859_1 turns each char up to 0xFF into exactly one byte, so the byte count
            // matches the char count.
            val bytes = encoded?.toByteArray(Charsets.ISO_8859_1)
            val textChars = text?.toCharArray()
            val counter = DecodeState()
            var table = charTable
            if (table != null) {
                // every table entry is mapped through a method loaded at runtime
                val mapped = CharArray(table.size)
                // Each entry's code goes through the reflected method and the result is cast to
                // Char, so any other return type throws ClassCastException; an empty table leaves
                // mapped empty.
                for (index in table.indices) {
                    val length = PointF.length(0.0f, 0.0f)
                    mapped[index] = invokeCached(
                        1171116360,
                        ((if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 58282).toChar(),
                        37 - (ViewConfiguration.getMaximumFlingVelocity() shr 16),
                        1806 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                        1,
                        arrayOf<Class<*>?>(Int::class.javaPrimitiveType),
                        arrayOf<Any?>(table[index].code)
                    ) as Char
                }
                table = mapped
            }
            val friction = ViewConfiguration.getScrollFriction()
            // charKey is passed through another reflected method, and the Int it returns is
            // subtracted from every looked-up char below.
            val key = invokeCached(
                -1783601956,
                (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                41 - (Process.myTid() shr 22),
                (if (friction > 0.0f) 1 else if (friction == 0.0f) 0 else -1) + 2801,
                0x38,
                arrayOf<Class<*>?>(Int::class.javaPrimitiveType),
                arrayOf<Any?>(charKey)
            ) as Int
            // Byte input wins when useByteInput is set; otherwise text chars are used if
            // useCharInput is set, else the int codes. Whichever input is chosen must be non-null,
            // or the !! throws.
            if (!useByteInput) {
                if (useCharInput) {
                    counter.length = textChars!!.size
                    val out = CharArray(counter.length)
                    counter.index = 0
                    while (true) {
                        val index = counter.index
                        val length = counter.length
                        if (index >= length) {
                            result[0] = String(out)
                            return
                        }
                        // Input is read back to front: for a length-3 input, out[0] comes from
                        // element 2 and out[2] from element 0, each element minus offset serving
                        // as the table index.
                        out[index] = (table!![textChars[length - 1 - index].code - offset].code - key).toChar()
                        // advances the counter
                        invokeCached(
                            1100662938,
                            KeyEvent.keyCodeFromString("").toChar(),
                            45 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                            KeyEvent.keyCodeFromString("") + 1969,
                            0,
                            arrayOf<Class<*>?>(Any::class.java, Any::class.java),
                            arrayOf<Any?>(counter, counter)
                        )
                    }
                }
                // In the int-codes path, the counter is moved by a local increment instead of a
                // reflected call.
                counter.length = codes!!.size
                val out = CharArray(counter.length)
                var index = 0
                while (true) {
                    // counter.index is written and read straight back, so the shared counter
                    // always matches the local index.
                    counter.index = index
                    index = counter.index
                    val length = counter.length
                    if (index >= length) {
                        break
                    }
                    out[index] = (table!![codes[length - 1 - index] - offset].code - key).toChar()
                    index++
                }
                result[0] = String(out)
                return
            }
            // An empty input gives length 0, so the loop ends at once and the table is never read.
            counter.length = bytes!!.size
            val out = CharArray(counter.length)
            counter.index = 0
            while (true) {
                val index = counter.index
                val length = counter.length
                if (index >= length) {
                    result[0] = String(out)
                    return
                }
                // Here offset is added rather than subtracted; bytes are signed, so a byte above
                // 127 is negative before the offset is added.
                out[index] = (table!![bytes[length - 1 - index] + offset].code - key).toChar()
                val elapsed = SystemClock.elapsedRealtime()
                val complex = TypedValue.complexToFloat(0)
                // advances the counter
                invokeCached(
                    1100662938,
                    (TextUtils.indexOf("", '0', 0, 0) + 1).toChar(),
                    46 - (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1),
                    1969 - (if (complex > 0.0f) 1 else if (complex == 0.0f) 0 else -1),
                    0,
                    arrayOf<Class<*>?>(Any::class.java, Any::class.java),
                    arrayOf<Any?>(counter, counter)
                )
            }
        }

        /**
         * Invokes the static method cached under [cacheKey], loading and caching it first when needed.
         * A failure is rethrown as its cause when it has one.
         */
        private fun invokeCached(
            cacheKey: Int,
            classKey: Char,
            classLength: Int,
            classOffset: Int,
            nameCode: Short,
            parameterTypes: Array<Class<*>?>,
            args: Array<Any?>
        ): Any? {
            try {
                val methods = ReflectionCache.methodCache
                // The first call for a cacheKey loads the class and resolves the method; later
                // calls reuse the cached Method.
                var method = methods[cacheKey]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(classKey, classLength, classOffset) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeName(0, 0, nameCode, name)
                    method = owner.getMethod(name[0] as String, *parameterTypes)
                    methods[cacheKey] = method
                }
                // A null receiver is passed, so the resolved method must be static.
                return (method as Method).invoke(null, *args)
            } catch (e: Throwable) {
                // Reflection wraps the target's exception in InvocationTargetException, so
                // rethrowing the cause lets callers see the method's own exception; any other
                // throwable that has a cause is unwrapped too.
                throw e.cause ?: e
            }
        }

        /** Decodes a method name from the name table into [result] at index 0. */
        private fun decodeName(start: Int, count: Byte, code: Short, result: Array<Any?>) {
            // The first byte is code plus 66, and each later byte subtracts the next name-table
            // entry from the running value.
            var value = code + 66
            // With count 0, length is 1, so only one byte is written and the method returns before
            // the table is read.
            val length = count * 3 + 1
            val table = nameTable
            // position is incremented before each table read, so when start is 0 the first entry
            // read is at index 4.
            var position = 3 - start * 2
            val bytes = ByteArray(length)
            var written: Int
            // With no table, the starting value is also reduced by length.
            if (table == null) {
                written = 0
                value = -length + value
            } else {
                written = 0
            }
            while (true) {
                position++
                val next = written + 1
                bytes[written] = value.toByte()
                if (next == length) {
                    // each byte becomes one char, as with String(bytes, 0)
                    result[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                val step = table!![position]
                written = next
                value = -step + value
            }
        }

    }

}
