/*
 * startRecording configures an H.264 codec bound to the shared input surface and a muxer for the
 * target file, and it returns a Session that drains the encoder on an IO coroutine. dispatchImage
 * copies camera frames through an ImageWriter onto the same surface while a session runs.
 * Session.stop signals end of stream and blocks until draining has released the codec and muxer,
 * and release() stops any current session first.
 */
package com.zenmebex.internal

import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageWriter
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Encodes what the camera draws on its input surface (or the frames it is handed, which it
 * writes there) into an H.264 MP4 file, one file per recording. The input surface is a persistent one, so a capture session keeps it across
 * recordings; with [releaseSurface], release() frees it too.
 */
class VideoEncoder(
    private val width: Int,
    private val height: Int,
    private val settings: LivenessSettings,
    private val releaseSurface: Boolean,
    private val scope: CoroutineScope,
) : FrameReceiver {
    private val surface: Surface = MediaCodec.createPersistentInputSurface()
    private var session: Session? = null
    /**
     * The writer is created on the first frame and queues at most 2 images. release() closes it
     * only if it was created, so no writer is built just to be closed.
     */
    private val writer = lazy { ImageWriter.newInstance(surface, 2, ImageFormat.YUV_420_888) }
    /**
     * Shared by every YuvFrame this encoder builds, across all frames.
     */
    private val frameBuffers = YuvFrame.ByteCache()

    fun getInputSurface(): Surface = surface

    fun startRecording(file: File, bitRate: Int, frameRate: Int, degrees: Int, controller: BaseCameraController): Session? {
        return try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            // A bitRate of zero or less falls back to the settings' record limit.
            format.setInteger(MediaFormat.KEY_BIT_RATE, if (bitRate > 0) bitRate else settings.getRecordLimit())
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            // A key frame is requested every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The persistent surface is bound after configure and before start, as MediaCodec
            // requires.
            codec.setInputSurface(surface)
            val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer.setOrientationHint(degrees)
            codec.start()
            // Stored as the current session, which dispatchImage and release use; a later call
            // replaces it.
            Session(codec, muxer, controller).also { session = it }
        } catch (e: Exception) {
            // Any setup failure goes to the controller, and the caller gets null instead of a
            // session.
            controller.onError(e)
            null
        }
    }

    /** A camera frame (CameraX's image analysis) goes into the recording that runs, if one does. */
    override fun dispatchImage(image: Image) {
        // Frames that arrive with no session are dropped, and the writer is not created for them.
        if (session == null) return
        val target = writer.value.dequeueInputImage()
        YuvFrame(image, settings, frameBuffers).copyInto(target)
        // The camera timestamp is copied so the encoded frame keeps its capture timing.
        target.timestamp = image.timestamp
        writer.value.queueInputImage(target)
    }

    fun release() {
        session?.stop()
        if (writer.isInitialized()) writer.value.close()
        if (releaseSurface) {
            surface.release()
        }
    }

    /** One recording: its samples are written to the file until stop() ends the stream. */
    inner class Session internal constructor(
        private val codec: MediaCodec,
        private val muxer: MediaMuxer,
        private val controller: BaseCameraController,
    ) {
        /**
         * Draining starts as soon as the session is built, on the IO dispatcher of the encoder's
         * scope.
         */
        private val writer: Job = scope.launch(Dispatchers.IO) { drain() }

        private fun drain() {
            val info = MediaCodec.BufferInfo()
            var track = -1
            try {
                // Loops until the codec emits its end-of-stream buffer, which follows the signal
                // sent in stop(). Each dequeue waits up to 10 ms (10,000 µs).
                while (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
                    val index = codec.dequeueOutputBuffer(info, 10_000L)
                    // The track is added and the muxer started only when the codec reports its
                    // output format, which comes before any encoded data.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                    } else if (index >= 0) {
                        val data = codec.getOutputBuffer(index)
                        // Samples are written only once the track exists. Empty buffers and
                        // codec-config buffers are skipped.
                        if (track >= 0 && data != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            muxer.writeSampleData(track, data, info)
                        }
                        // Every dequeued buffer is released, written or not, so the codec gets it
                        // back.
                        codec.releaseOutputBuffer(index, false)
                    }
                }
            } catch (e: Exception) {
                controller.onError(e)
            } finally {
                // The codec and muxer are always released. muxer.stop() runs only if a track was
                // added, and stop failures are ignored so release still runs.
                runCatching { codec.stop() }
                codec.release()
                runCatching { if (track >= 0) muxer.stop() }
                muxer.release()
            }
        }

        fun stop() {
            // A failing end-of-stream signal is ignored. join then blocks the caller until drain
            // has finished and released everything.
            runCatching { codec.signalEndOfInputStream() }
            runBlocking { writer.join() }
            // The current session is cleared only if it is still this one, so stopping an older
            // session leaves a newer one in place.
            if (session === this) {
                session = null
            }
        }
    }
}
