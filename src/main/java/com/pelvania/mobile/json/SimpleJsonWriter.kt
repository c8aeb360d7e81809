package com.pelvania.mobile.json

/**
 * Quotes text as a JSON string literal: quote, backslash and control characters are escaped.
 */
fun simpleJsonString(value: String): String = buildString(value.length + 2) {
    append('"')
    value.forEach { character ->
        when (character) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> if (character.code < 0x20) {
                append("\\u").append(character.code.toString(16).padStart(4, '0'))
            } else {
                append(character)
            }
        }
    }
    append('"')
}

@JvmName("simpleJsonStringOf")
fun String.simpleJsonString(): String = simpleJsonString(this)

fun simpleJsonBoolean(value: Boolean): String = if (value) "true" else "false"

@JvmName("simpleJsonBooleanOf")
fun Boolean.simpleJsonBoolean(): String = simpleJsonBoolean(this)

/**
 * Values are JSON text that is already encoded and are inserted as is; only keys are quoted here.
 * A null value drops its pair, so ("a" to "1", "b" to null) gives {"a":1}.
 */
fun simpleJsonObject(vararg entries: Pair<String, String?>): String =
    entries
        .filter { it.second != null }
        .joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            "${simpleJsonString(key)}:$value"
        }

internal fun renderSimpleJsonValue(value: SimpleJsonValue): String = when (value) {
    SimpleJsonValue.NullValue -> "null"
    is SimpleJsonValue.BooleanValue -> simpleJsonBoolean(value.value)
    is SimpleJsonValue.NumberValue -> value.raw
    is SimpleJsonValue.StringValue -> simpleJsonString(value.value)
    is SimpleJsonValue.ArrayValue -> value.items.joinToString(prefix = "[", postfix = "]", separator = ",") {
        renderSimpleJsonValue(it)
    }
    is SimpleJsonValue.ObjectValue -> value.fields.entries.joinToString(prefix = "{", postfix = "}", separator = ",") {
        "${simpleJsonString(it.key)}:${renderSimpleJsonValue(it.value)}"
    }
}
