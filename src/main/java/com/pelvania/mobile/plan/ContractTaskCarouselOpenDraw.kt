/*
 * Binds a task to a no-argument callback that passes the task's id to the draw handler.
 */
package com.pelvania.mobile.plan

internal class ContractTaskCarouselOpenDraw(
    private val onOpenDraw: (String) -> Unit,
    private val task: PelvaniaContractTask
) : () -> Unit {
    override operator fun invoke() = onOpenDraw(task.id)
}
