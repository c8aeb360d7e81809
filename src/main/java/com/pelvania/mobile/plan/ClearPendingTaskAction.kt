/*
 * Cancels a pending task confirmation by setting both the shared task id and the action kind
 * states to null together.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class ClearPendingTaskAction(
    private val pendingTaskActionId: MutableState<String?>,
    private val pendingTaskActionKind: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        pendingTaskActionId.value = null
        pendingTaskActionKind.value = null
    }
}
