/*
 * Maps each candidate action to the lowercase string held in wireValue.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherGrantCandidateAction(val wireValue: String) {
    Edit("edit"),
    Confirm("confirm"),
    Cancel("cancel"),
}
