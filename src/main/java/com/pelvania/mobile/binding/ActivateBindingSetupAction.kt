/*
 * Suspend function object that forwards each call to the view model's activateBindingSetup.
 */
package com.pelvania.mobile.binding

internal class ActivateBindingSetupAction(
    private val viewModel: RelationshipBindingViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.activateBindingSetup()
    }
}
