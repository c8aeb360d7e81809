/*
 * Holds an optional summary, a list of entries and an optional cover image URL, all empty or null
 * by default.
 */
package com.pelvania.mobile.records

data class WorldCachedSnapshot(
    val summary: WorldSummary? = null,
    val entries: List<WorldEntry> = emptyList(),
    val coverImageUrl: String? = null,
)
