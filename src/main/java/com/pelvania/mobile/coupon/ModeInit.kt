/*
 * Creates a fresh Compose state holding the sheet mode, so every new state starts in HOME rather
 * than MESSAGE.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ModeInit : () -> MutableState<ComfortVoucherResponseSheetMode> {
    override fun invoke(): MutableState<ComfortVoucherResponseSheetMode> =
        mutableStateOf(ComfortVoucherResponseSheetMode.HOME)
}
