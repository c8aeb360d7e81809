/*
 * Turns an invitation id into a reject-invitation route request, tagged with the chat card entry
 * source, and hands it to the contract view model.
 */
package com.pelvania.mobile.plan

internal class PelvaniaRejectInvitation(
    private val viewModel: PelvaniaContractViewModel
) : (String) -> Unit {
    override fun invoke(invitationId: String) {
        viewModel.handleRouteRequest(
            PelvaniaContractRouteRequest(
                contractAction = "contract_reject_invitation",
                invitationId = invitationId,
                source = PelvaniaContractEntrySource.CHAT_CARD
            )
        )
    }
}
