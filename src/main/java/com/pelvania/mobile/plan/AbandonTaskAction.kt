/*
 * Records a task as awaiting abandon confirmation by writing its id and the kind "abandon" into
 * two shared Compose states.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class AbandonTaskAction(
    private val pendingTaskActionId: MutableState<String?>,
    private val pendingTaskActionKind: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(taskId: String) {
        pendingTaskActionId.value = taskId
        pendingTaskActionKind.value = "abandon"
    }
}
