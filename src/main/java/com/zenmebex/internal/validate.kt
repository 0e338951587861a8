package com.zenmebex.internal

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlin.sequences.generateSequence
import kotlin.sequences.map
import kotlin.sequences.toList

class validate : TypeAdapter<List<isVideooz_liveness_sdk_8_12_4_fullRelease?>?>() {

    override fun read(reader: JsonReader): List<isVideooz_liveness_sdk_8_12_4_fullRelease?> =
        reader.getMediaSet()

    override fun write(out: JsonWriter, value: List<isVideooz_liveness_sdk_8_12_4_fullRelease?>?) {
        // Nothing is written.
    }

    private fun JsonReader.getMediaSet(): List<isVideooz_liveness_sdk_8_12_4_fullRelease?> {
        this.beginArray()

        val releases = generateSequence {
            if (this.hasNext()) {
                nextString()
            } else {
                null
            }
        }.map { it.getAnalyses() }.toList()

        this.endArray()
        return releases
    }

    private fun String.getAnalyses(): isVideooz_liveness_sdk_8_12_4_fullRelease? =
        isVideooz_liveness_sdk_8_12_4_fullRelease.values().firstOrNull {
            it.AnalysisRequest() == this
        }
}

/**
 * The values [validate] reads by their JSON names ([MetaDataLists]' items). The names are not in
 * this build, so it holds none and each name read stays unmatched (null).
 */
enum class isVideooz_liveness_sdk_8_12_4_fullRelease(private val jsonName: String) {
    ;

    fun AnalysisRequest(): String = jsonName
}
