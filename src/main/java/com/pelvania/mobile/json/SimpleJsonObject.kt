/*
 * Wraps a parsed JSON object's field map and gives typed reads by key, plus a companion parse
 * entry point that insists the root is an object. Lenient readers fall back to null, an empty
 * collection or a default when a value is missing or of another type. The required* readers throw
 * IllegalArgumentException naming the key. Most string readers trim and treat blank text as
 * absent, while stringValue and requiredStringValue return the text untouched. obj, array and the
 * list readers wrap the same parsed values rather than re-parsing them.
 */
package com.pelvania.mobile.json

class SimpleJsonObject internal constructor(private val fields: Map<String, SimpleJsonValue>) {
    fun keys(): Set<String> = fields.keys

    /**
     * Returns the first key anywhere in the tree that matches predicate, the root's own keys
     * included, or null. For {"a":{"b":1},"c":2} with predicate key == "b", "a" fails, its value
     * is searched, and "b" is returned before "c" is reached.
     */
    internal fun findFirstNestedKey(predicate: (String) -> Boolean): String? {
        // Depth-first search: an object's own key is checked before descending into its value.
        fun find(value: SimpleJsonValue): String? = when (value) {
            is SimpleJsonValue.ObjectValue -> value.fields.entries.firstNotNullOfOrNull { (key, nested) ->
                if (predicate(key)) key else find(nested)
            }
            is SimpleJsonValue.ArrayValue -> value.items.firstNotNullOfOrNull { find(it) }
            else -> null
        }
        return find(SimpleJsonValue.ObjectValue(fields))
    }

    fun has(key: String): Boolean = fields.containsKey(key)

    fun isString(key: String): Boolean = fields[key] is SimpleJsonValue.StringValue

    /**
     * A missing key gives false, because the lookup yields Kotlin null and not NullValue; only an
     * explicit JSON null counts.
     */
    fun isNull(key: String): Boolean = fields[key] == SimpleJsonValue.NullValue

    /**
     * The key must be present. An explicit null yields null, a string is trimmed and must be
     * non-empty, and a blank string such as "  " or any other type throws.
     */
    fun requiredNullableString(key: String): String? {
        require(has(key)) { "$key is required" }
        return when (val value = fields[key]) {
            SimpleJsonValue.NullValue -> null
            is SimpleJsonValue.StringValue -> value.value.trim().takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("$key must not be empty")
            else -> throw IllegalArgumentException("$key must be a string or null")
        }
    }

    fun string(key: String): String? = (fields[key] as? SimpleJsonValue.StringValue)
        ?.value
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    fun stringValue(key: String): String? = (fields[key] as? SimpleJsonValue.StringValue)?.value

    fun requiredString(key: String): String {
        return string(key) ?: throw IllegalArgumentException("$key is required")
    }

    fun requiredStringValue(key: String): String =
        (fields[key] as? SimpleJsonValue.StringValue)?.value
            ?: throw IllegalArgumentException("$key must be a string")

    /**
     * Accepts a JSON number or a numeric string, so 7 and " 7 " both give 7. 3.0, 1e2 and values
     * past Int range such as 2147483648 fail toIntOrNull and throw.
     */
    fun getInt(key: String): Int = when (val value = fields[key]) {
        is SimpleJsonValue.NumberValue -> value.raw.toIntOrNull()
        is SimpleJsonValue.StringValue -> value.value.trim().toIntOrNull()
        else -> null
    } ?: throw IllegalArgumentException("$key must be an integer")

    /**
     * Stricter than getInt: only a JSON number is accepted, so the string "7" throws.
     */
    fun requiredInt(key: String): Int {
        return (fields[key] as? SimpleJsonValue.NumberValue)?.raw
            ?.toIntOrNull()
            ?: throw IllegalArgumentException("$key must be an integer")
    }

    fun obj(key: String): SimpleJsonObject? =
        (fields[key] as? SimpleJsonValue.ObjectValue)?.let { SimpleJsonObject(it.fields) }

    fun array(key: String): SimpleJsonArray? =
        (fields[key] as? SimpleJsonValue.ArrayValue)?.let { SimpleJsonArray(it.items) }

    /**
     * Non-string and blank elements are dropped silently, so ["a", 1, " ", "b"] gives [a, b].
     */
    fun stringList(key: String): List<String> = when (val value = fields[key]) {
        is SimpleJsonValue.ArrayValue -> value.items
            .mapNotNull { item -> (item as? SimpleJsonValue.StringValue)?.value?.trim()?.takeIf { it.isNotEmpty() } }
        else -> emptyList()
    }

    fun objectList(key: String): List<SimpleJsonObject> = when (val value = fields[key]) {
        is SimpleJsonValue.ArrayValue -> value.items
            .mapNotNull { item -> (item as? SimpleJsonValue.ObjectValue)?.let { SimpleJsonObject(it.fields) } }
        else -> emptyList()
    }

    fun stringMap(key: String): Map<String, String> = when (val value = fields[key]) {
        is SimpleJsonValue.ObjectValue -> value.fields
            .mapNotNull { (mapKey, mapValue) ->
                (mapValue as? SimpleJsonValue.StringValue)
                    ?.value
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { mapKey to it }
            }
            .toMap()
        else -> emptyMap()
    }

    /**
     * A string is trimmed and lowercased before strict parsing, so "TRUE" gives true, while "yes"
     * or "1" falls back to defaultValue.
     */
    fun boolean_(key: String, defaultValue: Boolean = false): Boolean = when (val value = fields[key]) {
        is SimpleJsonValue.BooleanValue -> value.value
        is SimpleJsonValue.StringValue -> value.value.trim().lowercase().toBooleanStrictOrNull() ?: defaultValue
        else -> defaultValue
    }

    fun boolean(key: String, defaultValue: Boolean = false): Boolean = boolean_(key, defaultValue)

    fun strictBoolean(key: String): Boolean? = (fields[key] as? SimpleJsonValue.BooleanValue)?.value

    /**
     * Unlike stringList, a single non-string or blank element makes the whole call throw instead
     * of being skipped.
     */
    fun requiredStringList(key: String): List<String> {
        val items = (fields[key] as? SimpleJsonValue.ArrayValue)?.items
            ?: throw IllegalArgumentException("$key must be an array of strings")
        return items.map { element ->
            (element as? SimpleJsonValue.StringValue)?.value?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("$key must contain only non-empty strings")
        }
    }

    fun requiredBoolean(key: String): Boolean =
        (fields[key] as? SimpleJsonValue.BooleanValue)?.value
            ?: throw IllegalArgumentException("$key must be a boolean")

    /**
     * The raw text must parse as a whole Long. For 1e3 or 2.5 toLongOrNull is null and
     * defaultValue is returned, whereas double_ gives 1000.0 and 2.5.
     */
    fun long_(key: String, defaultValue: Long = 0): Long = when (val value = fields[key]) {
        is SimpleJsonValue.NumberValue -> value.raw.toLongOrNull() ?: defaultValue
        is SimpleJsonValue.StringValue -> value.value.trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }

    fun long(key: String, defaultValue: Long = 0): Long = long_(key, defaultValue)

    fun requiredLong(key: String): Long =
        (fields[key] as? SimpleJsonValue.NumberValue)?.raw?.toLongOrNull()
            ?: throw IllegalArgumentException("$key must be an integer")

    fun double_(key: String, defaultValue: Double = 0.0): Double = when (val value = fields[key]) {
        is SimpleJsonValue.NumberValue -> value.raw.toDoubleOrNull() ?: defaultValue
        is SimpleJsonValue.StringValue -> value.value.trim().toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }

    fun double(key: String, defaultValue: Double = 0.0): Double = double_(key, defaultValue)

    fun requiredDouble(key: String): Double =
        (fields[key] as? SimpleJsonValue.NumberValue)?.raw?.toDoubleOrNull()
            ?: throw IllegalArgumentException("$key must be a number")

    fun toJsonString(): String {
        return renderSimpleJsonValue(SimpleJsonValue.ObjectValue(fields))
    }

    companion object {
        /**
         * Only whitespace may follow the root value. "{} x" throws for trailing data, and "[1]"
         * parses but throws because the root is not an object.
         */
        fun parse(raw: String): SimpleJsonObject {
            val parser = SimpleJsonParser(raw)
            val value = parser.parseValue()
            parser.skipWhitespace()
            require(parser.isAtEnd()) { "unexpected trailing data" }
            return when (value) {
                is SimpleJsonValue.ObjectValue -> SimpleJsonObject(value.fields)
                else -> throw IllegalArgumentException("root object is required")
            }
        }
    }
}
