/*
 * Reads a UnionOperation from a JSON string, matching constant names without regard to case and
 * yielding null when none match; writing emits nothing.
 */
package com.zenmebex.internal

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class KeyedTypeAdapter : TypeAdapter<UnionOperation?>() {
    override fun write(out: JsonWriter?, value: UnionOperation?) {
        // Values are never written.
    }

    override fun read(reader: JsonReader?): UnionOperation? {
        // A null reader leaves name null, which equals no constant's name.
        val name = reader?.nextString()
        return UnionOperation.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
