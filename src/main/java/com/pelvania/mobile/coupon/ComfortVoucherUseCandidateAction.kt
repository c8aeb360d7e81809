/*
 * Lists two candidate actions, each paired with the lowercase string in wireValue.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherUseCandidateAction(val wireValue: String) {
    Confirm("confirm"),
    Decline("decline")
}
