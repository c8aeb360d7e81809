/*
 * Flow collector that copies each emitted UI state into the Compose mutable state it wraps.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class CoReadingRecordsRouteStateCollector(
    private val state: MutableState<CoReadingRecordsUiState>,
) : FlowCollector<CoReadingRecordsUiState> {
    override suspend fun emit(value: CoReadingRecordsUiState) {
        state.value = value
    }
}
