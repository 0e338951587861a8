package com.zenmebex.internal

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zenmebex.internal.UnionOperation as KeyedType

class KeyedTypeAdapter : TypeAdapter<KeyedType?>() {
    override fun write(out: JsonWriter?, value: KeyedType?) {
        // Values are never written.
    }

    override fun read(reader: JsonReader?): KeyedType? {
        val name = reader?.nextString()
        return KeyedType.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
