/*
 * Holds an ordered list of JSON values. Put appends, opt readers fall back on missing or
 * mismatched entries, and get readers throw IllegalStateException through error. Kotlin nulls are
 * stored as the NULL sentinel, so they keep their slot and print as null.
 */
package com.pelvania.mobile.debug

class DebugJsonArray() {
    private val items = mutableListOf<Any?>()

    constructor(values: List<*>) : this() {
        values.forEach { items += it ?: DebugJsonObject.NULL }
    }

    fun put(value: Any?): DebugJsonArray {
        items += value ?: DebugJsonObject.NULL
        return this
    }

    fun length(): Int = items.size

    fun optString(index: Int, fallback: String = ""): String =
        items.getOrNull(index)?.asDebugJsonString() ?: fallback

    fun optInt(index: Int, fallback: Int = 0): Int =
        items.getOrNull(index)?.asDebugJsonInt() ?: fallback

    fun optJSONObject(index: Int): DebugJsonObject? =
        items.getOrNull(index) as? DebugJsonObject

    fun getString(index: Int): String = optString(index).takeIf {
        index in 0 until items.size && items[index] != DebugJsonObject.NULL
    } ?: error("JSON array has no string value at $index")

    /**
     * NULL is filtered out first, so an explicit null throws instead of converting, while a string
     * "7" still yields 7.
     */
    fun getInt(index: Int): Int = items.getOrNull(index)?.takeIf {
        it != DebugJsonObject.NULL
    }?.asDebugJsonInt() ?: error("JSON array has no integer value at $index")

    fun getJSONObject(index: Int): DebugJsonObject = optJSONObject(index)
        ?: error("JSON array has no object value at $index")

    override fun toString(): String =
        items.joinToString(prefix = "[", postfix = "]", transform = ::renderDebugJsonValue)
}
