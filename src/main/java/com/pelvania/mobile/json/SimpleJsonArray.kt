package com.pelvania.mobile.json

/**
 * Wraps one parsed JSON array. An index out of range or an element of another type reads as null.
 */
class SimpleJsonArray internal constructor(private val items: List<SimpleJsonValue>) {
    fun length(): Int = items.size

    fun obj(index: Int): SimpleJsonObject? =
        (items.getOrNull(index) as? SimpleJsonValue.ObjectValue)?.let { SimpleJsonObject(it.fields) }

    fun string(index: Int): String? = (items.getOrNull(index) as? SimpleJsonValue.StringValue)?.value
}
