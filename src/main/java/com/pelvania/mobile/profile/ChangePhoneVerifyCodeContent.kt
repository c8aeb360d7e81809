/*
 * Renders the verify-code step of changing the phone number inside the caller's column: a
 * current-phone field, a code field, and a row with send and confirm buttons. Every value lives in
 * MutableState objects the caller owns, so this function only reads and writes them. Each edit
 * clears localError, and confirming rechecks both fields and writes the outcome into localError.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.listenBondTextFieldColors
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton

@Composable
internal fun ColumnScope.ChangePhoneVerifyCodeContent(
    currentPhoneInput: MutableState<String>,
    localError: MutableState<String?>,
    phoneKeyboardOptions: KeyboardOptions,
    verificationCode: MutableState<String>,
    otpKeyboardOptions: KeyboardOptions,
    codeSent: MutableState<Boolean>,
    expectedPhoneNumber: String,
) {
    val currentPhoneInput1 = currentPhoneInput.value
    val modifier = Modifier.fillMaxWidth().listenBondImeAwareInput()
    val colors = listenBondTextFieldColors()
    // Clearing localError on every keystroke removes a stale message as soon as the user edits,
    // before confirm is pressed again.
    val onValueChange: (String) -> Unit = {
        currentPhoneInput.value = it
        localError.value = null
    }
    OutlinedTextField(
        value = currentPhoneInput1,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text("当前手机号") },
        keyboardOptions = phoneKeyboardOptions,
        singleLine = true,
        colors = colors)
    val verificationCodeValue = verificationCode.value
    val modifier2 = Modifier.fillMaxWidth().listenBondImeAwareInput()
    val colors2 = listenBondTextFieldColors()
    val onValueChange2: (String) -> Unit = {
        verificationCode.value = it
        localError.value = null
    }
    OutlinedTextField(
        value = verificationCodeValue,
        onValueChange = onValueChange2,
        modifier = modifier2,
        label = { Text("验证码") },
        keyboardOptions = otpKeyboardOptions,
        singleLine = true,
        colors = colors2)
    val modifierFillMaxWidth = Modifier.fillMaxWidth()
    val arrangementSpacedBy = Arrangement.spacedBy(ListenBondSpacing.lg)
    val verticalAlignmentTop = Alignment.Top
    Row(
        modifier = modifierFillMaxWidth,
        horizontalArrangement = arrangementSpacedBy,
        verticalAlignment = verticalAlignmentTop
    ) {
        // Both buttons take weight 1f, so they split the row width equally after the lg gap.
        val modifier1 = Modifier.weight(1.0f)
        // Sending only sets codeSent to true, which switches the label to the resend text;
        // pressing again leaves it true and nothing else changes here.
        ListenBondSecondaryButton({ codeSent.value = true }, modifier1) {
            Text(if (codeSent.value) "重新发送" else "发送验证码")
        }
        val modifier3 = Modifier.weight(1.0f)
        // Validates both inputs; rebinding itself is not available yet, so a passing check still reports an error.
        val action = {
            val typedPhone = normalizeChinesePhoneNumber(currentPhoneInput.value)
            val expectedPhone = normalizeChinesePhoneNumber(expectedPhoneNumber)
            localError.value = when {
                // Branches are tried in order, so a phone problem is reported before a code
                // problem; a null from normalizing the typed number counts as invalid.
                typedPhone == null -> "请先输入正确的当前手机号。"
                // When the stored number itself normalizes to null this check is skipped, so any
                // typed phone that normalizes passes.
                expectedPhone != null && typedPhone != expectedPhone -> "当前手机号与账号记录不一致。"
                // Only length is checked after trimming: " 123456 " passes as six characters,
                // while "12345" gets this message.
                verificationCode.value.trim().length != 6 -> "请输入 6 位验证码。"
                else -> null
            }
            if (localError.value == null) {
                localError.value = "换绑手机号暂未接通，请稍后再试。"
            }
        }
        ListenBondPrimaryButton(action, modifier3) {
            Text("确认换绑")
        }
    }
}
