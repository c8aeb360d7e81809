/*
 * Handles edits to the verification-code field: it stores the raw, untrimmed text and clears any
 * local error left by a previous submit.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ChangePhoneVerificationCodeChanged(
    private val verificationCodeDelegate: MutableState<String>,
    private val localErrorDelegate: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(input: String) {
        verificationCodeDelegate.value = input
        localErrorDelegate.value = null
    }
}
