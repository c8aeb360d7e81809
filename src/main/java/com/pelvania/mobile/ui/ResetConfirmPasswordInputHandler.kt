/*
 * Copies each typed confirmation password into its state unchanged, with no sanitizing and no
 * comparison against the new password.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class ResetConfirmPasswordInputHandler(
    private val resetConfirmPasswordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        resetConfirmPasswordState.value = raw
    }
}
