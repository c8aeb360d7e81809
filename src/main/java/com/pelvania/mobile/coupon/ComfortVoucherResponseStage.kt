/*
 * Enumerates the stages of a voucher response record; SendDraftClick checks
 * MESSAGE_OUTCOME_UNKNOWN to require an identical resend.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherResponseStage {
    PENDING,
    DEFERRED,
    ACTION_PREPARED,
    MESSAGE_SUBMITTING,
    MESSAGE_OUTCOME_UNKNOWN,
    MESSAGE_SUCCEEDED_NAVIGATION_PENDING,
    MESSAGE_TERMINAL,
    CALL_STARTING,
    CALL_IN_FLIGHT,
    CALL_TERMINAL_RETRYABLE,
    ACTION_FAILED,
    ACTION_TERMINAL,
    COMPLETED,
    QUARANTINED,
}
