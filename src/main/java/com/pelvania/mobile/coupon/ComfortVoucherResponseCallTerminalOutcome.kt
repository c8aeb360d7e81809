/*
 * Lists six terminal call outcomes as plain constants with no attached data.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherResponseCallTerminalOutcome {
    CONNECTED,
    REJECTED_BEFORE_CONNECT,
    TIMEOUT_BEFORE_CONNECT,
    FAILED_BEFORE_CONNECT,
    ENDED_AFTER_CONNECT,
    UNMATCHED,
}
