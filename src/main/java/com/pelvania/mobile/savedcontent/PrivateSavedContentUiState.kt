/*
 * Immutable screen state for saved content: list items, detail items keyed by ID, ID sets tracking
 * detail loads, mutations and retries in progress, and optional error and notice text.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentUiState(
    val loading: Boolean = true,
    val items: List<PrivateSavedContentItem> = emptyList(),
    val detailItems: Map<String, PrivateSavedContentItem> = emptyMap(),
    val detailLoadingItemIds: Set<String> = emptySet(),
    val missingItemId: String? = null,
    val mutatingItemIds: Set<String> = emptySet(),
    val retryingItemIds: Set<String> = emptySet(),
    val errorMessage: String? = null,
    val noticeMessage: String? = null,
)
