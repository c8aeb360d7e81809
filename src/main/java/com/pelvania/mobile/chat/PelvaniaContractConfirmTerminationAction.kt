/*
 * Click handler that opens the confirm-termination contract operation for its card. When no
 * operation id is found for the card, it returns without opening anything.
 */
package com.pelvania.mobile.chat

private class PelvaniaContractConfirmTerminationAction(
    private val onOpenPelvaniaContract: (String, String) -> Unit,
    private val card: ChatTimelineCard
) : () -> Unit {
    override fun invoke() {
        onOpenPelvaniaContract(
            pelvaniaContractChatOperationId(card, "contract_confirm_termination") ?: return,
            "contract_confirm_termination"
        )
    }
}
