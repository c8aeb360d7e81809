/*
 * Holds a task and an id callback, and invoking it calls onAbandonTask with task.id.
 */
package com.pelvania.mobile.plan

class PelvaniaContractHomeAbandonAction(
    val onAbandonTask: (String) -> Unit,
    val task: PelvaniaContractTask,
) : Function0<Unit> {
    override fun invoke() {
        onAbandonTask(task.id)
    }
}
