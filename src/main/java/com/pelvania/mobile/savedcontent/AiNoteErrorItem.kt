/*
 * Renders an error row from the held UI state's message, passing the retry callback through
 * unchanged.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AiNoteErrorItem(
            private val uiState: PrivateSavedContentAiNoteUiState,
            private val onRetry: () -> Unit,
        ) {
            @Composable operator fun invoke(scope: LazyItemScope) {
                // Precondition: uiState must be the Error variant, otherwise this cast throws.
                val message = (uiState as PrivateSavedContentAiNoteUiState.Error).message
                AiNoteErrorState(message = message, onRetry = onRetry)
            }
        }
