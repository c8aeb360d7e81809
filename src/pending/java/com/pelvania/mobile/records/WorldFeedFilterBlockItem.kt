package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item that draws the filter block with the actor and source selections from state. Taps
 * go back to the view model.
 */
internal class WorldFeedFilterBlockItem(
    private val state: WorldUiState,
    private val partnerActualName: String,
    private val partnerDisplayName: String,
    private val personalMode: Boolean,
    private val viewModel: WorldFeedViewModel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Re-running is skipped only when the change flags report nothing new and the composer
        // allows skipping.
        if ((`$changed` and 0x51) == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            // Tracing runs only while a trace is active. Each start is paired with the end further
            // down.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1927136247,
                    `$changed`,
                    -1,
                    "com.pelvania.mobile.records.WorldFeedScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WorldFeedScreen.kt:416)",
                )
            }
            // Fixed change flags are passed here; they are not derived from the incoming value.
            FilterBlock(
                selectedActors = state.selectedActors,
                selectedSources = state.selectedSources,
                partnerActualName = partnerActualName,
                partnerDisplayName = partnerDisplayName,
                personalMode = personalMode,
                onToggleActor = { viewModel.toggleActor(it) },
                onToggleSource = { viewModel.toggleSource(it) },
                `$composer` = `$composer`,
                `$changed` = 0x48,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
