package analysis.request

import com.google.gson.annotations.SerializedName

/** One analysis on the liveness server: its id, folder, type and state. */
data class AnalyseResult(
    @SerializedName("analyse_id") val analyseId: String,
    @SerializedName("folder_id") val folderId: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("state") val state: String?
)
