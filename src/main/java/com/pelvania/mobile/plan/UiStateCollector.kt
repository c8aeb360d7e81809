/*
 * Each emitted value replaces the Compose state wholesale, so only the latest emission is kept and
 * readers of that state recompose from it.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// 把契约层的 UI 状态流收拢进 Compose 可观察状态。
internal class UiStateCollector(
    private val uiState: MutableState<PelvaniaContractUiState>,
) : FlowCollector<PelvaniaContractUiState> {
    override suspend fun emit(value: PelvaniaContractUiState) {
        uiState.value = value
    }
}
