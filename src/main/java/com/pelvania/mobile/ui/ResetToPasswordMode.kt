/*
 * Switches the auth screen back to password mode, first clearing the helper and error text so that
 * no message from the previous mode stays on screen.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

private class ResetToPasswordMode(
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val helperTextState: MutableState<String>,
    private val errorTextState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        helperTextState.value = ""
        errorTextState.value = ""
        onModeChange(NativeAuthMode.PASSWORD)
    }
}
