/*
 * Returns the response sheet to HOME mode and clears the error message, but does nothing when the
 * sheet is already at HOME.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableState

private class ComfortVoucherCloseAction(
    private val modeState: MutableState<ComfortVoucherResponseSheetMode>,
    private val errorMessageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (modeState.value != ComfortVoucherResponseSheetMode.HOME) {
            modeState.value = ComfortVoucherResponseSheetMode.HOME
            errorMessageState.value = null
        }
    }
}
