/*
 * Carries captured media between the capture screen and the analyses through intents. Each
 * subclass writes its fields to a Parcel one value at a time, and its CREATOR reads them back with
 * next() in the same order, straight into the constructor. The helpers in the private companion do
 * the writing, the untyped reading and the Creator building for all three kinds.
 */
package com.zenmebex.liveness.sdk.core.model

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/**
 * A medium of the check, handed back by the capture screen and sent for analysis. Its kinds are
 * "shot" (a frame as an image file), "photo" (an image at a URL) and "video" (a recorded video).
 */
sealed class MediaSource : Parcelable {
    abstract val tag: MediaReference
    abstract val additionalTags: List<String>
    abstract val metaData: Map<String, String>

    override fun describeContents(): Int = 0

    /** A shot: one frame of the check as an image file. */
    data class UriSource(
        override val tag: MediaReference,
        val filePath: String,
        override val additionalTags: List<String>,
        val fileHash: String?,
        val fileChecksum: String?,
        val timestamp: Long?,
        override val metaData: Map<String, String>,
        val name: String?
    ) : MediaSource() {
        /**
         * writeAll's order must match the constructor's parameter order, because the CREATOR
         * passes values by position. For example, swapping filePath and fileHash here would
         * silently give each field the other's value, since both are strings.
         */
        override fun writeToParcel(out: Parcel, flags: Int) =
            out.writeAll(tag, filePath, additionalTags, fileHash, fileChecksum, timestamp, metaData, name)

        companion object {
            @JvmField
            val CREATOR = creator { UriSource(it.next(), it.next(), it.next(), it.next(), it.next(), it.next(), it.next(), it.next()) }
        }
    }

    /** A photo at a URL. */
    data class UrlSource(
        override val tag: MediaReference,
        val url: String,
        override val additionalTags: List<String>,
        override val metaData: Map<String, String>
    ) : MediaSource() {
        override fun writeToParcel(out: Parcel, flags: Int) = out.writeAll(tag, url, additionalTags, metaData)

        companion object {
            @JvmField
            val CREATOR = creator { UrlSource(it.next(), it.next(), it.next(), it.next()) }
        }
    }

    /** A video of the check with the frames taken from it. */
    data class FileSource(
        override val tag: MediaReference,
        val filePath: String,
        val bestShotPath: String?,
        val preferredMediaPath: String?,
        val losslessFramePath: String?,
        override val additionalTags: List<String>,
        val fileHash: String?,
        val fileChecksum: String?,
        val timestamp: Long?,
        override val metaData: Map<String, String>
    ) : MediaSource() {
        /**
         * A new File is built from filePath on each read; nothing checks that the file exists.
         */
        val file: File get() = File(filePath)

        override fun writeToParcel(out: Parcel, flags: Int) = out.writeAll(
            tag, filePath, bestShotPath, preferredMediaPath, losslessFramePath, additionalTags, fileHash, fileChecksum, timestamp, metaData
        )

        companion object {
            @JvmField
            val CREATOR = creator {
                FileSource(it.next(), it.next(), it.next(), it.next(), it.next(), it.next(), it.next(), it.next(), it.next(), it.next())
            }
        }
    }

    private companion object {
        /**
         * Each value goes through writeValue, which records its type alongside it, so nulls, lists
         * and maps round-trip without a separate writer per field.
         */
        fun Parcel.writeAll(vararg values: Any?) = values.forEach { writeValue(it) }

        @Suppress("UNCHECKED_CAST")
        fun <T> Parcel.next(): T = readValue(MediaSource::class.java.classLoader) as T

        inline fun <reified T : MediaSource> creator(crossinline read: (Parcel) -> T) = object : Parcelable.Creator<T> {
            override fun createFromParcel(source: Parcel): T = read(source)
            // Returns an array of the given size holding only nulls.
            override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
        }
    }
}
