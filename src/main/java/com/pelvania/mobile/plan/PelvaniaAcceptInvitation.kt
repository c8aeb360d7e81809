/*
 * Turns an invitation id into an accept-invitation route request, tagged with the chat card entry
 * source, and hands it to the contract view model.
 */
package com.pelvania.mobile.plan

internal class PelvaniaAcceptInvitation(
    private val viewModel: PelvaniaContractViewModel
) : (String) -> Unit {
    override fun invoke(invitationId: String) {
        viewModel.handleRouteRequest(
            PelvaniaContractRouteRequest(
                contractAction = "contract_accept_invitation",
                invitationId = invitationId,
                source = PelvaniaContractEntrySource.CHAT_CARD
            )
        )
    }
}
