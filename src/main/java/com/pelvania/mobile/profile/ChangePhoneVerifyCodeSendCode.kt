/*
 * Builds a click callback that only sets codeSent to true.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

private fun ChangePhoneVerifyCodeSendCode(
    codeSent: MutableState<Boolean>,
): () -> Unit = {
    codeSent.value = true
}
