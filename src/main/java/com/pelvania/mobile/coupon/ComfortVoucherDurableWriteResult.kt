/*
 * Lists the four possible outcomes of a durable write.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherDurableWriteResult {
    COMMITTED,
    DUPLICATE,
    QUARANTINED,
    RETRYABLE_FAILURE,
}
