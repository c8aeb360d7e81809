/*
 * Starts a video call for this prompt by passing its response token and VIDEO mode to onStartCall.
 */
package com.pelvania.mobile.coupon

private class ComfortVoucherVideoCallAction(
    private val onStartCall: (String, ComfortVoucherResponseCallMode) -> Unit,
    private val prompt: ComfortVoucherResponseRecord,
) : () -> Unit {
    override fun invoke() {
        onStartCall(prompt.responseToken, ComfortVoucherResponseCallMode.VIDEO)
    }
}
