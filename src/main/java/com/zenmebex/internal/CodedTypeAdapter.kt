/*
 * Reads an Operator from a JSON string by matching constant names without regard to case,
 * returning null when no constant matches; writing emits nothing.
 */
package com.zenmebex.internal

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class CodedTypeAdapter : TypeAdapter<Operator?>() {
    override fun write(out: JsonWriter?, value: Operator?) {
        // Values are never written.
    }

    override fun read(reader: JsonReader?): Operator? {
        val name = reader?.nextString()
        return Operator.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
