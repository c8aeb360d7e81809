/*
 * Renders the send-code button text from the shared sent flag: before any click it asks to send a
 * code, and afterwards it offers to resend.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

internal class ChangePhoneSendCodeLabel(
    private val codeSentDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading codeSentDelegate.value here makes this text recompose when the flag flips.
        Text(
            text = if (codeSentDelegate.value) "重新发送" else "发送验证码",
        )
    }
}
