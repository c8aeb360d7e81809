/*
 * One page of feed entries with a continuation cursor.
 */
package com.pelvania.mobile.records

internal data class WorldFeedPage(
    val entries: List<WorldEntry>,
    val surface: String? = null,
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
)
