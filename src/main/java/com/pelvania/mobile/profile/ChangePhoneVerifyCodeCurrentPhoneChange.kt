/*
 * Builds a text-change callback that stores the current-phone input and clears any validation
 * message.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

private fun ChangePhoneVerifyCodeCurrentPhoneChange(
    currentPhoneInput: MutableState<String>,
    localError: MutableState<String?>,
): (String) -> Unit = { value ->
    currentPhoneInput.value = value
    localError.value = null
}
