/*
 * Turns a termination request id into a cancel-termination route request, tagged with the chat
 * card entry source, and passes it to the contract view model.
 */
package com.pelvania.mobile.plan

internal class PelvaniaCancelTermination(
    private val viewModel: PelvaniaContractViewModel
) : (String) -> Unit {
    override fun invoke(terminationRequestId: String) {
        viewModel.handleRouteRequest(
            PelvaniaContractRouteRequest(
                contractAction = "contract_cancel_termination",
                terminationRequestId = terminationRequestId,
                source = PelvaniaContractEntrySource.CHAT_CARD
            )
        )
    }
}
