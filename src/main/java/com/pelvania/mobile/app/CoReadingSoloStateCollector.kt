package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingUiState
import kotlinx.coroutines.flow.FlowCollector

// Emits whether a co-reading session is active or a solo reader is launching.
private class CoReadingSoloStateCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as CoReadingUiState
        // False only when there is no active session and no solo reader is launching.
        collector.emit(state.activeSession != null || state.launchingSoloReader)
    }
}
