/*
 * Splits a comma-separated URL setting into trimmed, non-empty, distinct entries: " a, ,b,a" gives
 * [a, b].
 */
package com.pelvania.mobile.call

internal fun parseRtcIceUrls(rawValue: String): List<String> =
    rawValue
        .split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
