/*
 * Distinguishes two call kinds as plain constants without fields or behavior.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherResponseCallKind {
    RESPONSE,
    REPAIR,
}
