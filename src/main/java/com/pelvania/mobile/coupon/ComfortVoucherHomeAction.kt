/*
 * Switches the response sheet to HOME mode on every call and leaves any error message untouched.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableState

private class ComfortVoucherHomeAction(
    private val modeState: MutableState<ComfortVoucherResponseSheetMode>,
) : () -> Unit {
    override fun invoke() {
        modeState.value = ComfortVoucherResponseSheetMode.HOME
    }
}
