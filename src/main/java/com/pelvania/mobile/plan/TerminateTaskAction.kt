/*
 * Marks a task as awaiting termination confirmation by writing its id and the kind "terminate"
 * into the two shared pending states.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class TerminateTaskAction(
    private val pendingTaskActionId: MutableState<String?>,
    private val pendingTaskActionKind: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(taskId: String) {
        pendingTaskActionId.value = taskId
        pendingTaskActionKind.value = "terminate"
    }
}
