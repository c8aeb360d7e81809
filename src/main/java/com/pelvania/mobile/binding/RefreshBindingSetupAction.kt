/*
 * Suspend function object whose invocation simply forwards to the view model's
 * refreshBindingSetup.
 */
package com.pelvania.mobile.binding

internal class RefreshBindingSetupAction(
    private val viewModel: RelationshipBindingViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.refreshBindingSetup()
    }
}
