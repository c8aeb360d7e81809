package com.pelvania.mobile.plan

private class PelvaniaCancelTermination(
    private val viewModel: PelvaniaContractViewModel
) : (String) -> Unit {
    override fun invoke(terminationRequestId: String) {
        // This mirrors the confirm request, with only the action string changed. The id is passed
        // as received.
        viewModel.handleRouteRequest(
            PelvaniaContractRouteRequest(
                action = "contract_cancel_termination",
                terminationRequestId = terminationRequestId,
                source = PelvaniaContractEntrySource.CHAT_CARD
            )
        )
    }
}
