/*
 * Switches the sheet to MESSAGE mode and clears the error. Unlike ComfortVoucherCloseAction, it
 * writes both states on every call.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableState

private class ComfortVoucherTextReplyAction(
    private val modeState: MutableState<ComfortVoucherResponseSheetMode>,
    private val errorMessageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        modeState.value = ComfortVoucherResponseSheetMode.MESSAGE
        errorMessageState.value = null
    }
}
