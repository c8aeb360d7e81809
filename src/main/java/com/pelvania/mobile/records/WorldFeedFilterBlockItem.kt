/*
 * Renders the filter block as a lazy-list item, showing the actor and source selections read from
 * the held state and routing each toggle back to the view model.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorldFeedFilterBlockItem(
    private val state: WorldUiState,
    private val partnerActualName: String,
    private val partnerDisplayName: String,
    private val personalMode: Boolean,
    private val viewModel: WorldFeedViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Both partner names are forwarded unchanged, and each toggle lambda passes its argument
        // straight to the matching view-model method.
        FilterBlock(
            selectedActors = state.selectedActors,
            selectedSources = state.selectedSources,
            partnerActualName = partnerActualName,
            partnerDisplayName = partnerDisplayName,
            personalMode = personalMode,
            onActorToggle = { viewModel.toggleActorFilter(it) },
            onSourceToggle = { viewModel.toggleSourceFilter(it) },
        )
    }
}
