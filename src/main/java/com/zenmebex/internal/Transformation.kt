/*
 * Keeps each element of a rule's JSON transformation array unchanged and prints it back as its
 * JSON text. The adapter only reads; its write emits nothing.
 */
package com.zenmebex.internal

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** One transformation of a capture rule's outputs, kept as the rules' JSON gives it. */
class Transformation(val json: JsonElement) {
    override fun toString(): String = json.toString()
}

/** Reads a rule's JSON array of transformations (callers also name it TransformationsAdapter). */
class TransformationListAdapter : TypeAdapter<List<Transformation>>() {
    override fun write(out: JsonWriter, value: List<Transformation>?) {
        // Values are never written.
    }

    /**
     * The reader must be positioned at a JSON array, because an object or primitive makes
     * asJsonArray throw IllegalStateException. An empty array gives an empty list.
     */
    override fun read(reader: JsonReader): List<Transformation> =
        JsonParser.parseReader(reader).asJsonArray.map { Transformation(it) }
}
