/*
 * Suspend function object holding one fixed input, passed unchanged to createBindingProposal on
 * every call.
 */
package com.pelvania.mobile.binding

internal class CreateBindingProposalAction(
    private val viewModel: RelationshipBindingViewModel,
    private val input: RelationshipBindingSetupProposalInput,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.createBindingProposal(input)
    }
}
