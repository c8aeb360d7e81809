/*
 * Invoking it passes only the held task's id to onRequestTermination.
 */
package com.pelvania.mobile.plan

class PelvaniaContractHomeTerminateAction(
    val onRequestTermination: (String) -> Unit,
    val task: PelvaniaContractTask,
) : Function0<Unit> {
    override fun invoke() {
        onRequestTermination(task.id)
    }
}
