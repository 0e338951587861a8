package com.zenmebex.internal

/** How a rule compares its value with its threshold (one of the Float*Fn comparisons); CodedTypeAdapter reads it. */
enum class Operator { EQUAL, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL }

/** How a rule set joins its rules: all of them must hold, or any one; KeyedTypeAdapter reads it. */
enum class UnionOperation { AND, OR }

/** One of a rule set's actions (start, reset, gesture); nothing in this build reads its fields. */
class ActionInfo
