/*
 * Pairs each client repair outcome with the lowercase string kept in wireValue.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherRepairClientOutcome(val wireValue: String) {
    ChatOpened("chat_opened"),
    CallDialOrNetworkFailed("call_dial_or_network_failed"),
    LaterConfirmed("later_confirmed"),
}
