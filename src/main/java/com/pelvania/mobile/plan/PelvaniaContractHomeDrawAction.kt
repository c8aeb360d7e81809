package com.pelvania.mobile.plan

class PelvaniaContractHomeDrawAction(
    val onOpenDraw: (String) -> Unit,
    val task: PelvaniaContractTask,
) : Function0<Unit> {
    override fun invoke() {
        // Only the task's id reaches onOpenDraw, not the task object.
        onOpenDraw(task.id)
    }
}
