/*
 * analyze launches a coroutine on the given scope and checks the SDK configuration and the API
 * client. It then runs each AnalysisItem in turn on the IO dispatcher. For an item, every media
 * file is read, passed through the engine when one is set, and wrapped as a multipart part that
 * reports upload progress. The first part creates the server folder, the rest are uploaded into
 * it, and the item's analysis is started there. Each started analysis is polled until its state is
 * FINISHED or FAILED, and all results reach the listener together as one AnalysisResult.
 */
package com.zenmebex.internal

import analysis.request.AnalyseResult
import analysis.request.AnalysisRequest2
import app.crypto.AnalysisError
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.analysis.result.AnalysisItem
import com.zenmebex.liveness.sdk.analysis.result.AnalysisResult
import com.zenmebex.liveness.sdk.core.Cancellable
import com.zenmebex.liveness.sdk.core.model.MediaSource
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import license.config.SdkConfig
import okhttp3.MultipartBody

/**
 * Runs an [AnalysisRequest] on the liveness server: behind the SDK's licence and the session, each
 * analysis uploads its media into a folder, starts the analysis there and waits for it to finish.
 */
internal class AnalysisService(
    private val core: Result<SdkConfig>?,
    private val client: ApiService?,
    private val engine: ((ByteArray) -> ByteArray)?,
    val config: LivenessSettings,
    private val scope: CoroutineScope,
    private val options: AnalysisServiceOptions
) {
    fun analyze(request: AnalysisRequest, listener: AnalysisRequest.AnalysisListener): Cancellable = scope.launch {
        // Progress and cancellation go through this wrapper of the listener, while success and
        // errors go to the listener directly.
        val onOutcome = AnalysisRequestLaunch(listener)
        try {
            (core ?: throw AnalysisError("OzLivenessSDK is not initialised")).getOrThrow()
            val api = client ?: throw AnalysisError("no session with the liveness server")
            // flatMap runs the items one after another, so a failure in one abandons the rest and
            // no partial results are delivered.
            val results = withContext(Dispatchers.IO) { request.analyses.flatMap { run(api, it, onOutcome) } }
            listener.onSuccess(AnalysisResult(results))
        } catch (e: CancellationException) {
            // Cancellation is reported as an outcome rather than as an error. This catch must stay
            // ahead of the Throwable one, which would also match it.
            onOutcome(AnalysisRequest.Outcome.Cancelled)
        } catch (e: Throwable) {
            // An AnalysisError keeps its code and message; any other throwable goes through
            // AnalysisErrorMapper.
            listener.onError(e as? AnalysisError ?: AnalysisErrorMapper(e))
        }
    }.asCancellable()

    private suspend fun run(api: ApiService, item: AnalysisItem, onOutcome: (AnalysisRequest.Outcome) -> Unit): List<AnalyseResult> {
        // All parts are built before the first request, so every file is read into memory up
        // front. Each progress report carries the media's index and the item's media count.
        val parts = item.media.mapIndexed { index, media ->
            filePart(media) { percent -> onOutcome(AnalysisRequest.Outcome.Detection(media, index, item.media.size, percent, null)) }
        }
        // An item with no media throws NoSuchElementException here, and the listener receives it
        // as an error.
        val folderId = api.createFolder(parts.first()).getFolderId()
        // The index counts from the second part, so index + 1 picks the matching media. With three
        // media, parts 1 and 2 get the metadata of media 1 and 2, while media 0 creates the folder
        // and has no meta part.
        parts.drop(1).forEachIndexed { index, part -> api.uploadMedia(folderId, part, metaPart(item.media[index + 1])) }
        // One request starts a single analysis with the item's type and params. Every record the
        // server returns is awaited.
        val started = api.createAnalyses(folderId, AnalysisRequest2(listOf(AnalysisRequest2.Analysis(item.type.name, item.params))))
        return started.map { await(api, it) }
    }

    private suspend fun await(api: ApiService, analysis: AnalyseResult): AnalyseResult {
        // With the default options, 120 polls one second apart give an analysis about two minutes
        // before the error below.
        repeat(options.attempts) {
            val current = api.getAnalyse(analysis.analyseId)
            // FAILED also ends the wait: the record is returned with that state instead of raising
            // an error.
            if (current.state in FINISHED) return current
            delay(options.pollIntervalMillis)
        }
        throw AnalysisError("analysis ${analysis.analyseId} did not finish")
    }

    private fun filePart(media: MediaSource, onProgress: (Int) -> Unit): MultipartBody.Part {
        // A URL source has no local file, so it fails the whole request.
        val file = when (media) {
            is MediaSource.FileSource -> media.file
            is MediaSource.UriSource -> File(media.filePath)
            is MediaSource.UrlSource -> throw AnalysisError("a photo at ${media.url} has no file to upload")
        }
        // When the engine is set, it transforms the file's whole contents before upload; without
        // one, the bytes go up as read.
        val bytes = file.readBytes().let { engine?.invoke(it) ?: it }
        // The form field is named after the media's tag, and the file keeps its own name.
        return MultipartBody.Part.createFormData(media.tag.name, file.name, ProgressRequestBody(bytes, onProgress))
    }

    /**
     * The meta part is a JSON object with tags and meta_data keys, serialized by the shared Gson.
     */
    private fun metaPart(media: MediaSource): MultipartBody.Part = MultipartBody.Part.createFormData(
        "meta_data", GsonProvider.getGson().toJson(mapOf("tags" to media.additionalTags, "meta_data" to media.metaData))
    )

    private companion object {
        val FINISHED = setOf("FINISHED", "FAILED")
    }
}

/** The media cipher of uploads, where the licence asks for encrypted media (nothing in this build does). */
object CryptoEngineProvider {
    /**
     * A null engine leaves media bytes unchanged.
     */
    var engine: ((ByteArray) -> ByteArray)? = null
}

/** The API client of the SDK's session, set when the session opens. */
object ClientProvider {
    /**
     * Volatile, so a client set on one thread is seen by other threads that read it.
     */
    @Volatile
    var client: ApiService? = null
}

/** How long [AnalysisService] waits for an analysis: this many polls, this far apart. */
class AnalysisServiceOptions(val attempts: Int, val pollIntervalMillis: Long) {
    companion object {
        val options = AnalysisServiceOptions(attempts = 120, pollIntervalMillis = 1000)
    }
}
