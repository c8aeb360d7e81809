/*
 * Models a JSON tree as a closed set of node kinds; arrays and objects nest further values.
 */
package com.pelvania.mobile.json

internal sealed interface SimpleJsonValue {
    data object NullValue : SimpleJsonValue
    data class BooleanValue(val value: Boolean) : SimpleJsonValue
    /**
     * Numbers keep their text unparsed.
     */
    data class NumberValue(val raw: String) : SimpleJsonValue
    data class StringValue(val value: String) : SimpleJsonValue
    data class ArrayValue(val items: List<SimpleJsonValue>) : SimpleJsonValue
    data class ObjectValue(val fields: Map<String, SimpleJsonValue>) : SimpleJsonValue
}
