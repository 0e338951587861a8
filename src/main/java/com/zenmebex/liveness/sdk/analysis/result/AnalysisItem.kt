package com.zenmebex.liveness.sdk.analysis.result

import com.zenmebex.liveness.sdk.core.model.MediaSource

/** One analysis of an [com.zenmebex.liveness.sdk.analysis.AnalysisRequest]: what to run, where, on which media. */
data class AnalysisItem(
    val type: Type,
    val mode: Mode,
    val media: List<MediaSource>,
    val params: Map<String, Any> = emptyMap()
) {
    /** What the analysis checks. */
    enum class Type { QUALITY, BIOMETRY }

    /** Where the analysis runs. */
    enum class Mode { SERVER_BASED, ON_DEVICE }
}
