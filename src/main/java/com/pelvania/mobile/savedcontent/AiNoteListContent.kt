/*
 * Fills a lazy list with AI note rows chosen by the current PrivateSavedContentAiNoteUiState. The
 * instance is itself a LazyListScope function, so it can be passed wherever list content is
 * expected. Each branch adds block rows keyed by block id, or one status row (loading, refreshing,
 * empty or error) with a fixed string key, or both. Only the error row receives onRetry.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal class AiNoteListContent(
    private val uiState: PrivateSavedContentAiNoteUiState,
    private val onRetry: () -> Unit
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Branch order matters: the empty-stale Loading and empty Content checks must come before
        // their general cases. A state that matches no branch adds nothing.
        when {
            uiState is PrivateSavedContentAiNoteUiState.Loading && uiState.staleBlocks.isEmpty() -> {
                lazyColumn.item("ai-note-loading") { AiNoteLoadingState() }
            }

            uiState is PrivateSavedContentAiNoteUiState.Loading -> {
                val items = uiState.staleBlocks
                // Block ids become item keys, so they must be unique within one list, since
                // Compose lazy lists reject duplicate keys.
                lazyColumn.items(items.size, AiNoteItemKeyAt({ block -> block.id }, items), AiNoteItemContentTypeAt(NullContentType, items)) { index ->
                    AiNoteItemContent(items)(this, index)
                }
                // During a refresh the old blocks stay visible, with the refreshing row appended
                // below them.
                lazyColumn.item("ai-note-refreshing") { AiNoteRefreshingState() }
            }

            uiState == PrivateSavedContentAiNoteUiState.Empty -> {
                lazyColumn.item("ai-note-empty") { AiNoteEmptyState() }
            }

            // This branch shows the same view as Empty but uses its own key, so the two cases stay
            // separate list items.
            uiState is PrivateSavedContentAiNoteUiState.Content && uiState.blocks.isEmpty() -> {
                lazyColumn.item("ai-note-empty-content") { AiNoteEmptyState() }
            }

            uiState is PrivateSavedContentAiNoteUiState.Content -> {
                val items = uiState.blocks
                lazyColumn.items(items.size, AiNoteItemKeySecond({ block -> block.id }, items), AiNoteItemContentTypeSecond(NullContentTypeSecond, items)) { index ->
                    AiNoteItemContentSecond(items)(this, index)
                }
            }

            uiState is PrivateSavedContentAiNoteUiState.Error -> {
                // Stale blocks, when present, stay above the error row. The error row itself is
                // added in every case.
                if (uiState.staleBlocks.isNotEmpty()) {
                    val items = uiState.staleBlocks
                    lazyColumn.items(items.size, AiNoteItemKeyLambda4({ block -> block.id }, items), AiNoteItemContentTypeLambda4(NullContentTypeLambda4, items)) { index ->
                        AiNoteItemContentLambda4(items)(this, index)
                    }
                }
                lazyColumn.item("ai-note-error") {
                    AiNoteErrorItem(uiState, onRetry)(this)
                }
            }
        }
    }
}
