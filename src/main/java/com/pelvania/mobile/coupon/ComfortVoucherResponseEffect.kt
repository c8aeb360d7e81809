/*
 * Closed set of side effects a voucher response step can request: nothing, sending a text message,
 * or starting a call.
 */
package com.pelvania.mobile.coupon

sealed class ComfortVoucherResponseEffect {
    data object None : ComfortVoucherResponseEffect()

    data class SendMessage(
        val text: String,
        val actionAttemptId: String,
    ) : ComfortVoucherResponseEffect()

    data class StartCall(
        val kind: ComfortVoucherResponseCallKind,
        val actionAttemptId: String,
    ) : ComfortVoucherResponseEffect()
}
