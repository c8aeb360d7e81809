/*
 * Maps each call mode to the lowercase media string held in mediaMode.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherResponseCallMode(val mediaMode: String) {
    VOICE("voice"),
    VIDEO("video"),
}
