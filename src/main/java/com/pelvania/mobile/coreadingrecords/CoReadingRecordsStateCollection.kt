/*
 * Suspends forever collecting the view model's state, writing every emission into the given
 * Compose state.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.runtime.MutableState

internal suspend fun collectCoReadingRecordsState(
    viewModel: CoReadingRecordsViewModel,
    state: MutableState<CoReadingRecordsUiState>,
): Nothing = viewModel.state.collect(CoReadingRecordsRouteStateCollector(state))
