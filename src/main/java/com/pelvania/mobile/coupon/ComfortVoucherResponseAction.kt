/*
 * Enumerates three response actions, each a plain constant with no fields.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherResponseAction {
    MESSAGE,
    RESPONSE_CALL,
    REPAIR_CALL,
}
