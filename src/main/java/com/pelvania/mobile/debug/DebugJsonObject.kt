/*
 * Keeps JSON fields in insertion order, filled by put or by parsing text with DebugJsonParser, and
 * reads them through lenient opt methods or throwing get methods. An explicit null is stored as
 * the NULL sentinel, so has reports the key while isNull tells it apart from a missing one.
 */
package com.pelvania.mobile.debug

class DebugJsonObject() {
    private val fields = linkedMapOf<String, Any?>()

    /**
     * Throws IllegalArgumentException when the parsed value is not an object, such as a top-level
     * array; otherwise the parsed fields are copied in.
     */
    constructor(raw: String) : this() {
        val parsed = DebugJsonParser(raw).parseValue() as? DebugJsonObject
            ?: throw IllegalArgumentException("JSON value is not an object")
        fields.putAll(parsed.fields)
    }

    fun put(key: String, value: Any?): DebugJsonObject {
        // Putting an existing key replaces its value but keeps its first position in the output.
        fields[key] = value ?: NULL
        return this
    }

    fun has(key: String): Boolean = fields.containsKey(key)

    fun isNull(key: String): Boolean = fields[key] == NULL

    fun optString(key: String, fallback: String = ""): String =
        fields[key]?.asDebugJsonString() ?: fallback

    fun optInt(key: String, fallback: Int = 0): Int =
        fields[key]?.asDebugJsonInt() ?: fallback

    fun optBoolean(key: String, fallback: Boolean = false): Boolean =
        fields[key]?.asDebugJsonBoolean() ?: fallback

    fun optJSONObject(key: String): DebugJsonObject? =
        fields[key] as? DebugJsonObject

    fun optJSONArray(key: String): DebugJsonArray? =
        fields[key] as? DebugJsonArray

    fun getString(key: String): String = optString(key).takeIf {
        has(key) && fields[key] != NULL
    } ?: error("JSON object has no string value for $key")

    fun getInt(key: String): Int = fields[key]?.takeIf {
        it != NULL
    }?.asDebugJsonInt() ?: error("JSON object has no integer value for $key")

    fun getJSONObject(key: String): DebugJsonObject =
        optJSONObject(key) ?: error("JSON object has no object value for $key")

    fun getJSONArray(key: String): DebugJsonArray =
        optJSONArray(key) ?: error("JSON object has no array value for $key")

    override fun toString(): String =
        fields.entries.joinToString(prefix = "{", postfix = "}") { (key, value) ->
            debugJsonQuote(key) + ":" + renderDebugJsonValue(value)
        }

    companion object {
        val NULL: Any = DebugJsonNull
    }
}
