/*
 * Binds one task template to the create callback, giving a no-argument click handler.
 */
package com.pelvania.mobile.plan

internal class CreateTaskAction(
    private val onCreateTask: (PelvaniaContractTaskTemplate) -> Unit,
    private val template: PelvaniaContractTaskTemplate,
) : () -> Unit {
    override fun invoke() {
        onCreateTask(template)
    }

}
