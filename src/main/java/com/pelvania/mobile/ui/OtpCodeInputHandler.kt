/*
 * Writes each typed OTP value into the shared code state after sanitizeOtpCode processes it.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class OtpCodeInputHandler(
    private val otpCodeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        otpCodeState.value = sanitizeOtpCode(raw)
    }
}
