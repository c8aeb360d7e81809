/*
 * Update handler for the current-phone field, doing the same as the verify-code screen's lambda:
 * stores the input and clears localError.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class CurrentPhoneInputChange(
    private val currentPhoneInput: MutableState<String>,
    private val localError: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
            currentPhoneInput.value = value
            localError.value = null
    }
}
