/*
 * Holds one analysis record from the server, which Gson fills from the JSON keys shown. It passes
 * between components through a Parcel.
 */
package analysis.request

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** One analysis on the liveness server: its id, folder, type and state (an analysis result's details). */
data class AnalyseResult(
    @SerializedName("analyse_id") val analyseId: String,
    @SerializedName("folder_id") val folderId: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("state") val state: String?
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes the four strings in the order createFromParcel reads them back. A Parcel keeps no
     * field names, so changing only one of the two orders mixes up the fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(analyseId)
        parcel.writeString(folderId)
        parcel.writeString(type)
        parcel.writeString(state)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AnalyseResult> {
            // analyseId is read with !!, so a parcel holding null in that first slot throws
            // NullPointerException.
            override fun createFromParcel(parcel: Parcel) =
                AnalyseResult(parcel.readString()!!, parcel.readString(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int) = arrayOfNulls<AnalyseResult?>(size)
        }
    }
}
