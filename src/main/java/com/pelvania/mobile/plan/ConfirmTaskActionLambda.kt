/*
 * Carries out a confirmed task action. It clears the shared pending id and kind, then either
 * abandons the task or requests duo termination, depending on the abandon flag.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class ConfirmTaskActionLambda(
    private val task: PelvaniaContractTask,
    private val abandon: Boolean,
    private val viewModel: PelvaniaContractViewModel,
    private val pendingTaskActionId: MutableState<String?>,
    private val pendingTaskActionKind: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        val taskId = task.id
        // Clearing happens before the view model call, so either branch dismisses the pending
        // state.
        pendingTaskActionId.value = null
        pendingTaskActionKind.value = null
        if (abandon) {
            viewModel.abandonTask(taskId)
        } else {
            viewModel.requestDuoTermination(taskId)
        }
    }
}
