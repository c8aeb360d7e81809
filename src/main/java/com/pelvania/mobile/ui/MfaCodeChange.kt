/*
 * Filters each typed MFA code through sanitizeOtpCode before storing it in shared state.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class MfaCodeChange(
    private val mfaCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        mfaCode.value = sanitizeOtpCode(value)
    }
}
