/*
 * Looks up each given key in order and returns the first non-null string; if none is present,
 * throws IllegalArgumentException naming all the keys joined by "or".
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject

private fun SimpleJsonObject.firstRequiredString(vararg keys: String): String {
    for (key in keys) {
        val value = string(key)
        if (value != null) return value
    }
    throw IllegalArgumentException("${keys.joinToString(" or ")} is required")
}
