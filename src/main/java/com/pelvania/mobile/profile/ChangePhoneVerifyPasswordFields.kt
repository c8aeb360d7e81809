/*
 * Shows a phone field, a masked password field and a verify button in the caller's column, reading
 * and writing three MutableStates the caller owns. Each keystroke in either field stores the new
 * text and clears localError, so any message disappears once the user edits. The button runs a
 * chain of checks and writes the first failing message into localError. Because rebinding is not
 * available, even a passing check leaves a message there, so localError is never null after a
 * click.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.listenBondTextFieldColors

@Composable
internal fun ColumnScope.ChangePhoneVerifyPasswordFields(
    currentPhoneInput: MutableState<String>,
    localError: MutableState<String?>,
    phoneKeyboardOptions: KeyboardOptions,
    currentPassword: MutableState<String>,
    passwordKeyboardOptions: KeyboardOptions,
    expectedPhoneNumber: String,
) {
    // Delegated read, so this composable recomposes when the state changes. Edits still go through
    // currentPhoneInput.value because a by-delegated val cannot be assigned.
    val phone by currentPhoneInput
    val phoneModifier = Modifier.fillMaxWidth().listenBondImeAwareInput()
    OutlinedTextField(
        value = phone,
        onValueChange = { value ->
            currentPhoneInput.value = value
            localError.value = null
        },
        modifier = phoneModifier,
        singleLine = true,
        label = { Text("\u5f53\u524d\u624b\u673a\u53f7") },
        colors = listenBondTextFieldColors(),
        keyboardOptions = phoneKeyboardOptions,
    )
    val password by currentPassword
    val passwordModifier = Modifier.fillMaxWidth().listenBondImeAwareInput()
    OutlinedTextField(
        value = password,
        onValueChange = { value ->
            currentPassword.value = value
            localError.value = null
        },
        modifier = passwordModifier,
        singleLine = true,
        label = { Text("\u5f53\u524d\u5bc6\u7801") },
        colors = listenBondTextFieldColors(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = passwordKeyboardOptions,
    )
    // Checks run in a fixed order and stop at the first failure: first a phone that
    // normalizeChinesePhoneNumber rejects (returns null), then a mismatch with the expected
    // number, then a blank password. If the expected number itself fails to normalize, the match
    // check is skipped, so any valid phone passes it. For example, a valid phone that matches the
    // record, with password "  ", fails only the third check, because trim leaves it empty.
    val onVerifyCurrentPhone = {
        val nextError: String?
        val normalizedPhone: String? = normalizeChinesePhoneNumber(currentPhoneInput.value)
        val normalizedExpectedPhone: String? = normalizeChinesePhoneNumber(expectedPhoneNumber)
        if (normalizedPhone == null) {
            nextError = "\u8bf7\u5148\u8f93\u5165\u6b63\u786e\u7684\u5f53\u524d\u624b\u673a\u53f7\u3002"
        } else if (normalizedExpectedPhone != null && normalizedPhone != normalizedExpectedPhone) {
            nextError = "\u5f53\u524d\u624b\u673a\u53f7\u4e0e\u8d26\u53f7\u8bb0\u5f55\u4e0d\u4e00\u81f4\u3002"
        } else if (currentPassword.value.trim().isEmpty()) {
            nextError = "\u8bf7\u5148\u8f93\u5165\u5f53\u524d\u5bc6\u7801\u3002"
        } else {
            nextError = null
        }
        localError.value = nextError
        // Rebinding is not available yet, so a passing check still ends in an error message.
        if (localError.value == null) {
            localError.value = "\u6362\u7ed1\u624b\u673a\u53f7\u6682\u672a\u63a5\u901a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
        }
    }
    ListenBondPrimaryButton(
        onClick = onVerifyCurrentPhone,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("\u9a8c\u8bc1")
    }
}
