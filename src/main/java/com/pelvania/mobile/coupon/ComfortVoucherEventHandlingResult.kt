/*
 * Lists event handling outcomes, adding NOT_APPLICABLE to the durable-write outcomes.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherEventHandlingResult {
    NOT_APPLICABLE,

    DURABLE_COMMITTED,

    DURABLE_DUPLICATE,

    DURABLE_QUARANTINED,

    RETRYABLE_FAILURE,
}
