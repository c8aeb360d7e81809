package com.pelvania.mobile.coupon

enum class ComfortVoucherResponseStage {
    PENDING,
    DEFERRED,
    ACTION_PREPARED,
    MESSAGE_SUBMITTING,
    /**
     * In this stage a resend must keep the exact previous text.
     */
    MESSAGE_OUTCOME_UNKNOWN,
    CALL_STARTING,
    CALL_IN_FLIGHT,
    CALL_TERMINAL_RETRYABLE,
    ACTION_FAILED,
    COMPLETED,
    QUARANTINED,
}
