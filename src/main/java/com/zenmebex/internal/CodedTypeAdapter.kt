package com.zenmebex.internal

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class CodedTypeAdapter : TypeAdapter<CodedType?>() {
    override fun write(out: JsonWriter?, value: CodedType?) {
        // Values are never written.
    }

    override fun read(reader: JsonReader?): CodedType? {
        val name = reader?.nextString()
        return CodedType.values().firstOrNull { it.getCode() == name }
    }
}
