package com.zenmebex.internal

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** How a rule compares its value with its threshold (one of the Float*Fn comparisons). */
enum class Operator { EQUAL, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL }

/** Reads a rule's operator by its name. */
class OperatorAdapter : TypeAdapter<Operator?>() {
    override fun write(out: JsonWriter?, value: Operator?) {
        // Values are never written.
    }

    override fun read(reader: JsonReader?): Operator? {
        val name = reader?.nextString()
        return Operator.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}

/** How a rule set joins its rules: all of them must hold, or any one. */
enum class UnionOperation { AND, OR }

/** Reads a rule set's union operation by its name. */
class UnionOperationAdapter : TypeAdapter<UnionOperation?>() {
    override fun write(out: JsonWriter?, value: UnionOperation?) {
        // Values are never written.
    }

    override fun read(reader: JsonReader?): UnionOperation? {
        val name = reader?.nextString()
        return UnionOperation.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}

/** One of a rule set's actions (start, reset, gesture); nothing in this build reads its fields. */
class ActionInfo
