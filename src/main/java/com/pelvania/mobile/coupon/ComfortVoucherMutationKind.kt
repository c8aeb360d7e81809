/*
 * Tells whether a journaled mutation creates a voucher or uses one.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherMutationKind {
    CREATE,
    USE,
}
