/*
 * Only summary must be given. The filter sets default to a set holding just ALL, the composer
 * starts closed with an empty draft, entries start empty and both cover fields are null.
 */
package com.pelvania.mobile.records

data class WorldUiState(
    val summary: WorldSummary,
    val selectedActors: Set<WorldActorFilter> = setOf(WorldActorFilter.ALL),
    val selectedSources: Set<WorldSourceFilter> = setOf(WorldSourceFilter.ALL),
    val expandedEntryId: String? = null,
    val composerOpen: Boolean = false,
    val composerDraft: WorldComposerDraft = WorldComposerDraft(),
    val entries: List<WorldEntry> = emptyList(),
    val coverImageUrl: String? = null,
    val coverImageLocalPath: String? = null,
)
