/*
 * Binds one termination request to a confirm callback; invoking it hands the request's id to
 * onConfirm.
 */
package com.pelvania.mobile.plan

internal class PelvaniaContractTerminationConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val request: PelvaniaContractDuoTerminationRequest,
) : () -> Unit {
    override fun invoke() {
        onConfirm(request.terminationRequestId)
    }
}
