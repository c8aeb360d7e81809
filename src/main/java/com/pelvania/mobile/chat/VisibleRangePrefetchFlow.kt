package com.pelvania.mobile.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each visible index range to the media prefetch targets of the latest display rows. */
internal class VisibleRangePrefetchFlow(
    private val sourceFlow: Flow<Pair<Int, Int>?>,
    private val latestDisplayRows: State<List<PairChatDisplayRow>>,
) : Flow<List<ChatMediaVisualPrefetchTarget>> {
    /**
     * Each collect starts its own collection of sourceFlow with a fresh VisibleRangeCollector, so
     * collectors share nothing.
     */
    override suspend fun collect(collector: FlowCollector<List<ChatMediaVisualPrefetchTarget>>) {
        sourceFlow.collect(VisibleRangeCollector(collector, latestDisplayRows))
    }
}
