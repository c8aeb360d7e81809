/*
 * Holds the handbook screen's state: snapshot, current page, loading, saving and syncing flags,
 * drafts and any in-progress edit, while page, prompt and wish lists are derived on read.
 */
package com.pelvania.mobile.handbook

data class RelationshipHandbookUiState(
    val snapshot: RelationshipHandbookSnapshot = RelationshipHandbookSnapshot(),
    val currentPage: RelationshipHandbookPageKey = RelationshipHandbookPageKey.MANUAL,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val syncing: Boolean = false,
    val errorMessage: String? = null,
    val manualDraftText: String = "",
    val preferenceDraftText: String = "",
    val preferencePromptSeed: Int = 0,
    val wishDraftText: String = "",
    val expandedEntryId: String? = null,
    val editingEntryId: String? = null,
    val editingKind: String? = null,
    val editingText: String = "",
    val editingCursorOffset: Int? = null
) {
    /**
     * Recomputed from the snapshot on every access, not stored.
     */
    val visiblePages: List<RelationshipHandbookPageKey>
        get() = handbookVisiblePages(snapshot)

    val preferencePrompt: String
        get() = randomPreferencePrompt(preferencePromptSeed)

    /**
     * Both wish lists come from the snapshot, so replacing snapshot refreshes them without
     * touching separate fields.
     */
    val visibleWishes: List<RelationshipHandbookWishEntry>
        get() = snapshot.visibleWishEntries()

    val completedWishes: List<RelationshipHandbookWishEntry>
        get() = snapshot.completedWishEntries()
}
