/*
 * Renders the timeline's empty state as a lazy-list item, built from the actor and source
 * selections held in the given state and the personal-mode flag.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorldFeedEmptyItem(
    private val state: WorldUiState,
    private val personalMode: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        TimelineEmptyState(
            selectedActors = state.selectedActors,
            selectedSources = state.selectedSources,
            personalMode = personalMode,
        )
    }
}
