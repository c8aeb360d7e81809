/*
 * Callback that asks the view model to prepare a draw for the task id held in the shared selection
 * state.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class PelvaniaPrepareSelectedDraw(
    private val viewModel: PelvaniaContractViewModel,
    private val selectedTaskId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // When no task is selected, the value is null and nothing happens.
        selectedTaskId.value?.let { viewModel.prepareDraw(it) }
    }
}
