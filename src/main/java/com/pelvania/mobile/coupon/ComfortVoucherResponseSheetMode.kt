/*
 * Lists the two modes a response sheet can show: HOME and MESSAGE.
 */
package com.pelvania.mobile.coupon

internal enum class ComfortVoucherResponseSheetMode {
    HOME,
    MESSAGE,
}
