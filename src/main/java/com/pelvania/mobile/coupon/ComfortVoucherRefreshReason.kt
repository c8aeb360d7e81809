/*
 * Lists five causes of a refresh; the constants carry no data or behavior.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherRefreshReason {
    INITIAL_ENTRY,
    USER_REQUEST,
    POINTER_INVALIDATION,
    MUTATION_SUCCESS,
    FOREGROUND_RESTORE,
}
