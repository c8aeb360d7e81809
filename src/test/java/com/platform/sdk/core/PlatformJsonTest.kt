/*
 * Pins PlatformJson's behaviour on one sample object that repeats a key. The last value of a
 * repeated key wins, nested object text comes back verbatim, and key listings keep duplicates and
 * order. A null value or non-JSON input reads as an absent string. Missing fields, wrong types,
 * fractional numbers, trailing text and empty strings all throw IllegalArgumentException.
 */
package com.platform.sdk.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PlatformJsonTest {
    private val json = """{"a":"x","n":12,"o":{"k":[{"deep":true}]},"z":null,"a":"y"}"""

    @Test
    fun readsFieldsNestedTextAndEveryKey() {
        assertEquals("y", PlatformJson.requiredString(json, "a"))
        assertEquals(12L, PlatformJson.requiredLong(json, "n"))
        assertEquals("""{"k":[{"deep":true}]}""", PlatformJson.requiredObject(json, "o"))
        assertEquals(listOf("a", "n", "o", "z", "a"), PlatformJson.objectKeys(json))
        // Only keys of nested objects are listed, reached through the array as well, so the
        // top-level keys are left out.
        assertEquals(listOf("k", "deep"), PlatformJson.nestedObjectKeys(json))
        assertNull(PlatformJson.stringField(json, "z"))
        assertNull(PlatformJson.stringField("<html>503</html>", "request_id"))
        assertEquals(true, PlatformJson.isNullField(json, "z"))
        assertEquals("\\\"q\\\"\\n", PlatformJson.escape("\"q\"\n"))
    }

    @Test
    fun rejectsMissingWrongTypedAndMalformedInput() {
        assertThrows(IllegalArgumentException::class.java) { PlatformJson.requiredString(json, "missing") }
        assertThrows(IllegalArgumentException::class.java) { PlatformJson.requiredLong(json, "a") }
        assertThrows(IllegalArgumentException::class.java) { PlatformJson.requiredLong("""{"n":1.5}""", "n") }
        assertThrows(IllegalArgumentException::class.java) { PlatformJson.objectKeys("""{"a":1} x""") }
        assertThrows(IllegalArgumentException::class.java) { PlatformJson.requiredString("""{"a":""}""", "a") }
    }
}
