/*
 * Holds saved view state whose defaults select only ALL in both filter sets, expand no entry, keep
 * the composer and filter panel closed, and start from a default draft.
 */
package com.pelvania.mobile.records

data class WorldPersistedState(
    val selectedActors: Set<WorldActorFilter> = setOf(WorldActorFilter.ALL),
    val selectedSources: Set<WorldSourceFilter> = setOf(WorldSourceFilter.ALL),
    val expandedEntryId: String? = null,
    val composerOpen: Boolean = false,
    val composerDraft: WorldComposerDraft = WorldComposerDraft(),
    val filtersExpanded: Boolean = false,
)
