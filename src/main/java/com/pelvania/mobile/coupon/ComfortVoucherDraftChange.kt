/*
 * Stores each edited draft cut to its first 200 characters and clears the error message on every
 * edit, including one that only truncates.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableState

private class ComfortVoucherDraftChange(
    private val draftState: MutableState<String>,
    private val errorMessageState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        draftState.value = value.take(200)
        errorMessageState.value = null
    }
}
