/*
 * Forwards a chosen task template to the view model's createTask, for use wherever a template
 * callback is expected.
 */
package com.pelvania.mobile.plan

internal class CreateTaskReference(
    private val viewModel: PelvaniaContractViewModel,
) : Function1<PelvaniaContractTaskTemplate, Unit> {
    override fun invoke(p1: PelvaniaContractTaskTemplate) {
        viewModel.createTask(p1)
    }
}
