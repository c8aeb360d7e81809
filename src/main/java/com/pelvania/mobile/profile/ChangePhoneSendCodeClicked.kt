/*
 * Sets the shared sent flag to true; the send-code label reads this flag.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ChangePhoneSendCodeClicked(
    private val codeSentDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        codeSentDelegate.value = true
    }
}
