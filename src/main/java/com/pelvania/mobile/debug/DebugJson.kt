/*
 * Converts loosely typed JSON values into strings, ints and booleans for the opt and get readers
 * of DebugJsonObject and DebugJsonArray. It also renders values back to JSON text for their
 * toString, where the NULL sentinel reads as absent but renders as null.
 */
package com.pelvania.mobile.debug

internal fun Any?.asDebugJsonString(): String? = when (this) {
    null, DebugJsonObject.NULL -> null
    is String -> this
    is Number, is Boolean -> toString()
    else -> null
}

/**
 * Numbers truncate through toInt, so 2.9 gives 2, while strings must be plain integers, so "4.2"
 * gives null.
 */
internal fun Any?.asDebugJsonInt(): Int? = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull()
    else -> null
}

internal fun Any?.asDebugJsonBoolean(): Boolean? = when (this) {
    is Boolean -> this
    is String -> when (trim().lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
    else -> null
}

internal fun renderDebugJsonValue(value: Any?): String = when (value) {
    null, DebugJsonObject.NULL -> "null"
    is DebugJsonObject, is DebugJsonArray, is Number, is Boolean -> value.toString()
    is String -> debugJsonQuote(value)
    else -> debugJsonQuote(value.toString())
}

internal fun debugJsonQuote(value: String): String = buildString {
    append('"')
    value.forEach { character ->
        when (character) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> if (character.code < 0x20) {
                // Remaining control characters become \uXXXX escapes
                append("\\u")
                append(character.code.toString(16).padStart(4, '0'))
            } else {
                append(character)
            }
        }
    }
    append('"')
}
