/*
 * Switches to reset mode after blanking helper and error text, so no message from the prior mode
 * remains.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class ResetModeAction(
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val helperText: MutableState<String>,
    private val errorText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        helperText.value = ""
        errorText.value = ""
        onModeChange(NativeAuthMode.RESET)
    }
}
