/*
 * Suspend function object forwarding each invocation to confirmBindingProposal, so callers need a
 * coroutine.
 */
package com.pelvania.mobile.binding

internal class ConfirmBindingProposalAction(
    private val viewModel: RelationshipBindingViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.confirmBindingProposal()
    }
}
