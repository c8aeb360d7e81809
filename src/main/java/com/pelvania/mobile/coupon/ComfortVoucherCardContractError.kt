/*
 * Lists seven card contract error codes, at most one of which a validation result can carry.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherCardContractError {
    CARD_ID_MISSING,
    COUPON_ID_MISMATCH,
    THREAD_ID_MISSING,
    SPACE_MISMATCH,
    KIND_MISMATCH,
    VISIBILITY_MISMATCH,
    OWNER_MISMATCH
}
