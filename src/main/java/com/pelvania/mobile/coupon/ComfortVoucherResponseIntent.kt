/*
 * Closed set of inputs to the voucher response flow: requested actions (later, retry, send a
 * message, start a call) plus reported outcomes of a message, a call or a failure.
 */
package com.pelvania.mobile.coupon

sealed class ComfortVoucherResponseIntent {
    data object Later : ComfortVoucherResponseIntent()

    data object Retry : ComfortVoucherResponseIntent()

    data class StartMessage(
        val text: String,
    ) : ComfortVoucherResponseIntent()

    data class StartCall(
        val kind: ComfortVoucherResponseCallKind,
    ) : ComfortVoucherResponseIntent()

    data class MessageSucceeded(
        val messageId: String?,
        val target: ComfortVoucherNavigationTarget,
    ) : ComfortVoucherResponseIntent()

    data class CallTerminal(
        val outcome: ComfortVoucherResponseCallTerminalOutcome,
    ) : ComfortVoucherResponseIntent()

    data class Failure(
        val code: String,
        val message: String,
        val retryable: Boolean,
    ) : ComfortVoucherResponseIntent()
}
