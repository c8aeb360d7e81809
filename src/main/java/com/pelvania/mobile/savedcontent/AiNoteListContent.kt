package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal class AiNoteListContent(
    private val uiState: PrivateSavedContentAiNoteUiState,
    private val onRetry: () -> Unit
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Branch order matters: the narrower Loading and Content checks must stay above their
        // general cases, or those cases would take every Loading or Content state.
        when {
            uiState is PrivateSavedContentAiNoteUiState.Loading && uiState.staleBlocks.isEmpty() -> {
                lazyColumn.item("ai-note-loading") { AiNoteLoadingState() }
            }

            uiState is PrivateSavedContentAiNoteUiState.Loading -> {
                // Block ids become item keys, so they must be unique within the list and must not
                // clash with the fixed "ai-note-*" keys.
                lazyColumn.items(uiState.staleBlocks, key = { block -> block.id }) { block ->
                    AiNoteBlockCard(block = block)
                }
                lazyColumn.item("ai-note-refreshing") { AiNoteRefreshingState() }
            }

            uiState == PrivateSavedContentAiNoteUiState.Empty -> {
                lazyColumn.item("ai-note-empty") { AiNoteEmptyState() }
            }

            uiState is PrivateSavedContentAiNoteUiState.Content && uiState.blocks.isEmpty() -> {
                lazyColumn.item("ai-note-empty-content") { AiNoteEmptyState() }
            }

            uiState is PrivateSavedContentAiNoteUiState.Content -> {
                lazyColumn.items(uiState.blocks, key = { block -> block.id }) { block ->
                    AiNoteBlockCard(block = block)
                }
            }

            uiState is PrivateSavedContentAiNoteUiState.Error -> {
                if (uiState.staleBlocks.isNotEmpty()) {
                    lazyColumn.items(uiState.staleBlocks, key = { block -> block.id }) { block ->
                        AiNoteBlockCard(block = block)
                    }
                }
                // The error row always follows any stale blocks. Recovery is offered only when
                // there is no old content to show.
                lazyColumn.item("ai-note-error") {
                    AiNoteErrorState(message = uiState.message, onRetry = onRetry)
                }
            }
        }
    }
}
