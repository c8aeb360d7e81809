/*
 * Click handler that opens the accept-invitation contract operation for its card. When no
 * operation id is found for the card, it returns without opening anything.
 */
package com.pelvania.mobile.chat

private class PelvaniaContractAcceptInvitationAction(
    private val onOpenPelvaniaContract: (String, String) -> Unit,
    private val card: ChatTimelineCard
) : () -> Unit {
    override fun invoke() {
        onOpenPelvaniaContract(
            pelvaniaContractChatOperationId(card, "contract_accept_invitation") ?: return,
            "contract_accept_invitation"
        )
    }
}
