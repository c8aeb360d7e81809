/*
 * Binds one termination request to a cancel callback; invoking it passes that request's id.
 */
package com.pelvania.mobile.plan

internal class PelvaniaContractTerminationCancelAction(
    private val onCancel: (String) -> Unit,
    private val request: PelvaniaContractDuoTerminationRequest,
) : () -> Unit {
    override fun invoke() {
        onCancel(request.terminationRequestId)
    }
}
