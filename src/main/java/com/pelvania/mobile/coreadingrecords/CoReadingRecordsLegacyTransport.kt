/*
 * Builds relative request paths for the co-reading collection, for a single record and for
 * removing a record from view. The list path always carries category and limit and adds a cursor
 * only when one is non-blank. Query values and the work id are UTF-8 percent-encoded.
 */
package com.pelvania.mobile.coreadingrecords

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private const val CO_READING_RECORDS_COLLECTION_PATH = "/memory-album/co-reading"

fun coReadingRecordsPath(
    query: CoReadingRecordsQuery = CoReadingRecordsQuery(),
): String {
    // Out-of-range limits are clamped, so 0 becomes 1 and 500 becomes 100.
    val limit = query.limit.coerceIn(1, 100)
    val parameters = buildList {
        add("category=${encodeCoReadingRecordsQueryValue(query.category.wireValue)}")
        add("limit=$limit")
        // A whitespace-only cursor is left out rather than sent empty.
        query.cursor?.trim()?.takeIf { it.isNotEmpty() }?.let { cursor ->
            add("cursor=${encodeCoReadingRecordsQueryValue(cursor)}")
        }
    }
    return "$CO_READING_RECORDS_COLLECTION_PATH?${parameters.joinToString("&")}"
}

fun coReadingRecordsDetailPath(workId: String): String =
    "$CO_READING_RECORDS_COLLECTION_PATH/${encodeCoReadingRecordsPathSegment(workId)}"

/**
 * Appends /view to the detail path, so work id "a b" gives /memory-album/co-reading/a%20b/view.
 */
fun coReadingRecordsRemovePath(workId: String): String =
    "${coReadingRecordsDetailPath(workId)}/view"

// URLEncoder turns spaces into '+'; use %20 so the value is valid in paths too.
private fun encodeCoReadingRecordsQueryValue(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

private fun encodeCoReadingRecordsPathSegment(value: String): String =
    encodeCoReadingRecordsQueryValue(value)
