/*
 * Collects the view model's state flow into a Compose state through UiStateCollector; the call
 * suspends until the flow completes or the coroutine is cancelled.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CollectUiStateAction(
    private val viewModel: PelvaniaContractViewModel,
    private val uiState: MutableState<PelvaniaContractUiState>,
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.state.collect(UiStateCollector(uiState))
    }
}
