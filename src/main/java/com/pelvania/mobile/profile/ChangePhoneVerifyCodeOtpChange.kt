/*
 * Builds a text-change callback that stores the typed verification code and clears any validation
 * message.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

private fun ChangePhoneVerifyCodeOtpChange(
    verificationCode: MutableState<String>,
    localError: MutableState<String?>,
): (String) -> Unit = { value ->
    verificationCode.value = value
    localError.value = null
}
