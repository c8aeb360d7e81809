package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingPublishedResultCard
import com.pelvania.mobile.chat.CoReadingUiState
import kotlinx.coroutines.flow.FlowCollector

// Emits the pending published result card of each co-reading state.
private class CoReadingPendingResultCollector<T>(
    private val collector: FlowCollector<CoReadingPublishedResultCard?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other value type throws ClassCastException. A null pending card is forwarded as
        // null.
        collector.emit((value as CoReadingUiState).pendingPublishedResultCard)
    }
}
