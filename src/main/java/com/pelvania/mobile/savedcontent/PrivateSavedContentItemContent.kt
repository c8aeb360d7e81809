/*
 * Draws the swipe row for the item at a given index. It reads the item's busy flags from the UI
 * state and wraps the delete, retry and open callbacks so each one carries that item's id.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PrivateSavedContentItemContent(
    private val items: List<PrivateSavedContentItem>,
    private val state: PrivateSavedContentUiState,
    private val onOpenItem: ((String) -> Unit)?,
    private val onDelete: (String) -> Unit,
    private val onRetry: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be inside items, or the lookup throws.
        val item = items[index]
        // The row shows as deleting only while its id is in mutatingItemIds, and as retrying only
        // while its id is in retryingItemIds.
        val isMutating = item.id in state.mutatingItemIds
        val isRetrying = item.id in state.retryingItemIds
        val onDeleteAction = PrivateSavedContentDeleteAction(onDelete, item)
        val onRetryAction = PrivateSavedContentRetryAction(onRetry, item)
        PrivateSavedContentSwipeRow(
            item = item,
            isDeleting = isMutating,
            isRetrying = isRetrying,
            onDelete = onDeleteAction,
            onRetry = onRetryAction,
            onOpen = if (onOpenItem != null) {
                PrivateSavedContentOpenAction(onOpenItem, item)
            } else {
                null
            },
        )
    }
}
