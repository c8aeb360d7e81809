/*
 * Models four UI states for AI note blocks; Loading and Error each carry stale blocks, empty by
 * default, so earlier blocks can stay on screen.
 */
package com.pelvania.mobile.savedcontent

internal sealed interface PrivateSavedContentAiNoteUiState {
    data object Empty : PrivateSavedContentAiNoteUiState

    data class Loading(val staleBlocks: List<AiNoteBlock> = emptyList()) : PrivateSavedContentAiNoteUiState

    data class Content(val blocks: List<AiNoteBlock>) : PrivateSavedContentAiNoteUiState

    data class Error(
        val message: String,
        val staleBlocks: List<AiNoteBlock> = emptyList(),
    ) : PrivateSavedContentAiNoteUiState
}
