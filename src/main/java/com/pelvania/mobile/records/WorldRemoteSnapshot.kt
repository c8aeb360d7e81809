/*
 * Bundles one remote world view: a summary, its entries, and optional draft and metadata.
 */
package com.pelvania.mobile.records

data class WorldRemoteSnapshot(
    val summary: WorldSummary,
    val entries: List<WorldEntry>,
    val draft: WorldComposerDraft? = null,
    val coverImageUrl: String? = null,
    val surface: String? = null,
    val source: String? = null,
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
)
