/*
 * Writes each typed reset code into the reset code state after sanitizeOtpCode processes it.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class ResetCodeInputHandler(
    private val resetCodeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        resetCodeState.value = sanitizeOtpCode(raw)
    }
}
