package com.pelvania.mobile.plan

private class PelvaniaConfirmTermination(
    private val viewModel: PelvaniaContractViewModel
) : (String) -> Unit {
    override fun invoke(terminationRequestId: String) {
        // Termination actions fill terminationRequestId rather than invitationId, and the source
        // stays CHAT_CARD.
        viewModel.handleRouteRequest(
            PelvaniaContractRouteRequest(
                action = "contract_confirm_termination",
                terminationRequestId = terminationRequestId,
                source = PelvaniaContractEntrySource.CHAT_CARD
            )
        )
    }
}
