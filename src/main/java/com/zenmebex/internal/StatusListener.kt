/*
 * Runs the on-device model over one action's camera frames and publishes each frame's named
 * outputs through a shared flow. The dispatcher's frame step calls the model, and the map step
 * keeps only String-keyed outputs. TagCollector and OnErrorCoroutine pass results and the ending
 * error to a SingleCount, and analyzeFrame turns a frame into the capture screen's state.
 */
package com.zenmebex.internal

import android.content.Context
import android.graphics.Bitmap
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import org.tensorflow.lite.support.image.TensorImage

/**
 * Analyses the camera frames of one action on the device: the on-device model ([parseResult]) reads
 * each frame's outputs, which go on to whoever follows the listener's analyses.
 */
internal class StatusListener(context: Context, settings: LivenessSettings, action: OzAction) {
    /**
     * Built once from the context at construction, so every frame of the action goes through the
     * same model.
     */
    private val model = parseResult(context)
    /**
     * With replay = 1, a collector that subscribes late still receives the latest frame's outputs
     * at once.
     */
    private val extras = MutableSharedFlow<Map<String, OzLivenessSDKExtra>>(replay = 1)

    /** The model's outputs of each analysed frame. */
    fun getAnalyses(): Flow<Map<String, OzLivenessSDKExtra>> = extras

    companion object {
        /** Dispatcher of the frame step: args are the listener and the frame; the model's outputs for it. */
        @JvmStatic
        fun AnalysisRequest(args: Array<Any?>, selector: Int, salt: Int, seed: Int): Any? =
            (args[0] as StatusListener).model.process(args[1] as TensorImage)

        /** Where the listener's frame outputs are handed on. */
        @JvmStatic
        fun extrasFlow(listener: StatusListener): FlowCollector<Map<String, OzLivenessSDKExtra>> = listener.extras

        /** What the capture screen gets for an analysed frame: the frame itself. */
        @JvmStatic
        fun analyzeFrame(listener: StatusListener, extras: Map<String, OzLivenessSDKExtra>, bitmap: Bitmap): Flow<ViewState> =
            flowOf(ViewState.Frame(bitmap))
    }
}

/** The map step of a frame's analysis: the model's outputs, by name, as the later steps take them. */
internal class StatusListenerSuspend2(completion: Continuation<Any?>?) : suspend (Any?) -> Any? {
    /**
     * Entries with a non-String key or a non-OzLivenessSDKExtra value are dropped, so {"a" to
     * extra, 1 to extra} gives {"a" to extra}. A p1 that is not a Map throws ClassCastException.
     */
    override suspend fun invoke(p1: Any?): Any? = (p1 as Map<*, *>).entries
        .mapNotNull { (name, value) -> if (name is String && value is OzLivenessSDKExtra) name to value else null }.toMap()
}

/** One named output of the on-device model, as its [getLosslessFramePath] reads it. */
interface OzLivenessSDKExtra

/** One output of the on-device model: its tensor index, a buffer for it and how to read the buffer. */
interface getLosslessFramePath {
    fun setMediaSet(): Int

    fun AnalysisRequest(): Any

    fun getMediaSet(output: Any): OzLivenessSDKExtra?
}

/** The on-device model's outputs by name. */
internal object OzAbstractMediaOzDocumentPhoto {
    object getAnalyses {
        /**
         * Always throws IllegalStateException, so any caller that needs the output descriptions
         * fails here.
         */
        fun getMediaSet(context: Context): Map<String, getLosslessFramePath> =
            throw IllegalStateException("the on-device model's outputs are described in its hidden assets, which are not in this build")
    }
}

/** Takes the on-device analyses of one action: each result, and the error that ended them if one did. */
internal interface SingleCount {
    fun onResult(result: Any?)

    fun onError(error: Throwable)
}

/** Hands each analysis result to [count]. */
internal class TagCollector(private val count: SingleCount) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = count.onResult(value)
}

/** The catch step of the analyses: hands their error to [count]. */
internal class OnErrorCoroutine(private val count: SingleCount, completion: Continuation<Any?>?) :
    suspend (FlowCollector<Any?>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, error: Throwable) = count.onError(error)
}
