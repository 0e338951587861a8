package com.zenmebex.internal

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zenmebex.internal.Operator as CodedType

class CodedTypeAdapter : TypeAdapter<CodedType?>() {
    override fun write(out: JsonWriter?, value: CodedType?) {
        // Values are never written.
    }

    override fun read(reader: JsonReader?): CodedType? {
        val name = reader?.nextString()
        return CodedType.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
