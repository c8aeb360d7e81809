/*
 * Shows the draft's length against the 200-character cap that ComfortVoucherDraftChange enforces,
 * and updates on every edit.
 */
package com.pelvania.mobile.coupon

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ComfortVoucherDraftCounter(
    private val draftState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("${draftState.value.length}/200")
    }
}
