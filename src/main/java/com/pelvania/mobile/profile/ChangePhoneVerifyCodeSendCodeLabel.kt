/*
 * Shows the resend text once codeSent is true, otherwise the send-code text; reading the state
 * recomposes the label when it changes.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
@Composable
private fun RowScope.ChangePhoneVerifyCodeSendCodeLabel(
    codeSent: MutableState<Boolean>,
) {
    Text(if (codeSent.value) "重新发送" else "发送验证码")
}
