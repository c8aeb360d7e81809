/*
 * Renders the new-phone binding form: phone and code fields, then a row with send and confirm
 * buttons. All state comes in as caller-owned MutableState holders, so this composable keeps
 * nothing itself. Field edits write back and clear localError; confirm sets localError to the
 * first missing-field message, or null when both are filled.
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
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.listenBondTextFieldColors

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.ChangePhoneBindNewPageContent(
    newPhoneInput: MutableState<String>,
    localError: MutableState<String?>,
    phoneKeyboardOptions: KeyboardOptions,
    verificationCode: MutableState<String>,
    otpKeyboardOptions: KeyboardOptions,
    codeSent: MutableState<Boolean>,
) {
    // Each keystroke stores the raw text and clears any earlier validation message, so an error
    // disappears as soon as the user edits.
    OutlinedTextField(
        value = newPhoneInput.value,
        onValueChange = { value ->
            newPhoneInput.value = value
            localError.value = null
        },
        modifier = Modifier
            .fillMaxWidth()
            .listenBondImeAwareInput(),
        label = { Text("新手机号") },
        keyboardOptions = phoneKeyboardOptions,
        singleLine = true,
        colors = listenBondTextFieldColors(),
    )
    OutlinedTextField(
        value = verificationCode.value,
        onValueChange = { value ->
            verificationCode.value = value
            localError.value = null
        },
        modifier = Modifier
            .fillMaxWidth()
            .listenBondImeAwareInput(),
        label = { Text("验证码") },
        keyboardOptions = otpKeyboardOptions,
        singleLine = true,
        colors = listenBondTextFieldColors(),
    )
    // Both buttons take weight 1f, so they split the row width equally.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        verticalAlignment = Alignment.Top,
    ) {
        // Only flips codeSent to true; repeated clicks leave it true, and the flag just switches
        // the label below.
        ListenBondSecondaryButton(
            onClick = { codeSent.value = true },
            modifier = Modifier.weight(1f),
        ) {
            Text(if (codeSent.value) "重新发送" else "发送验证码")
        }
        ListenBondPrimaryButton(
            onClick = {
                // Validate both inputs before submitting the new number
                localError.value = when {
                    // Checks run in order, so with both fields blank only the phone message shows;
                    // whitespace-only input counts as blank.
                    newPhoneInput.value.isBlank() -> "请输入新手机号"
                    verificationCode.value.isBlank() -> "请输入验证码"
                    else -> null
                }
            },
            modifier = Modifier.weight(1f),
        ) {
            Text("确认修改")
        }
    }
}
