/*
 * Binds a task to a no-argument click callback that passes the task's id to the open handler.
 */
package com.pelvania.mobile.plan

internal class ContractTaskCarouselOpenTask(
    private val onOpenTask: (String) -> Unit,
    private val task: PelvaniaContractTask
) : () -> Unit {
    override operator fun invoke() = onOpenTask(task.id)
}
