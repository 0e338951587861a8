/*
 * Gson writes it as {"analyses":[{"type":…,"params":{…}}]}, with one entry per analysis and each
 * params map as a JSON object.
 */
package analysis.request

import com.google.gson.annotations.SerializedName

/** The body of api/folders/{folder_id}/analyses: the analyses to run on the folder's media. */
class AnalysisRequest2(@SerializedName("analyses") val analyses: List<Analysis>) {
    class Analysis(@SerializedName("type") val type: String, @SerializedName("params") val params: Map<String, Any>)
}
