/*
 * Captures the current journal page position, the page count, and whether moving back, forward, or
 * to a stored or new next page applies.
 */
package com.pelvania.mobile.handbook.journal

internal data class JournalPageNavigationState(
    val currentIndex: Int,
    val pageNumber: Int,
    val totalPages: Int,
    val canGoPrevious: Boolean,
    val canGoNext: Boolean,
    val hasStoredNextPage: Boolean,
    val shouldCreateNextPage: Boolean,
)
