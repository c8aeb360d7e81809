/*
 * Checks SimpleJsonParser.parseValue on a nested document with a duplicate key, and that malformed
 * input throws IllegalArgumentException.
 */
package com.pelvania.mobile.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SimpleJsonParserTest {
    @Test
    fun parsesNestedDocumentKeepingFirstKeyPositionForDuplicates() {
        // The second "a" replaces the first value ("late") but keeps the first key's position, so
        // the key order stays a, b.
        val value = SimpleJsonParser("""{"a":1,"b":[true,null,"x\n"],"a":"late"}""").parseValue()

        assertEquals(
            SimpleJsonValue.ObjectValue(
                linkedMapOf(
                    "a" to SimpleJsonValue.StringValue("late"),
                    "b" to SimpleJsonValue.ArrayValue(
                        listOf(
                            SimpleJsonValue.BooleanValue(true),
                            SimpleJsonValue.NullValue,
                            SimpleJsonValue.StringValue("x\n"),
                        ),
                    ),
                ),
            ),
            value,
        )
        // Map equality ignores order, so the key order is checked separately here.
        assertEquals(listOf("a", "b"), (value as SimpleJsonValue.ObjectValue).fields.keys.toList())
    }

    @Test
    fun rejectsTrailingCommaAndTruncatedInput() {
        // A comma before "}" and an unclosed "{" must both throw and not return a partial value.
        assertThrows(IllegalArgumentException::class.java) { SimpleJsonParser("""{"a":1,}""").parseValue() }
        assertThrows(IllegalArgumentException::class.java) { SimpleJsonParser("{").parseValue() }
    }
}
