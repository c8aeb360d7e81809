/*
 * Draws the change-password form inside a column: three masked, single-line text fields for the
 * current, new and confirmed password, followed by a full-width save button. Each field reads and
 * writes its own MutableState passed in by the caller, so typing recomposes that field while the
 * text itself lives outside this class. The button hands the three values to onSave and is
 * disabled while state.passwordSaving is true, which also swaps its label to a saving text. All
 * three fields share one KeyboardOptions, the same IME-aware modifier and the same colors.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.listenBondTextFieldColors
import com.pelvania.mobile.app.ListenBondPrimaryButton

/**
 * Holds no state of its own: every value it shows comes from the passed-in MutableStates and
 * ProfileSettingsState, so the caller decides how long the typed text lives.
 */
internal class ChangePasswordPageContent(
    private val currentPasswordDelegate: MutableState<String>,
    private val passwordKeyboardOptions: KeyboardOptions,
    private val passwordDelegate: MutableState<String>,
    private val confirmPasswordDelegate: MutableState<String>,
    private val state: ProfileSettingsState,
    private val onSave: (String, String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // PasswordVisualTransformation only masks what is drawn; the state still holds the plain
        // text, and that text is what reaches onSave.
        OutlinedTextField(
            value = currentPasswordDelegate.value,
            onValueChange = { currentPasswordDelegate.value = it },
            modifier = Modifier.fillMaxWidth().listenBondImeAwareInput(),
            enabled = true,
            readOnly = false,
            textStyle = LocalTextStyle.current,
            label = { Text("当前密码") },
            placeholder = null,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = passwordKeyboardOptions,
            singleLine = true,
            maxLines = 1,
            minLines = 1,
            interactionSource = null,
            colors = listenBondTextFieldColors(),
        )
        // Its value reaches onSave as the second argument, between the current password and the
        // confirmation.
        OutlinedTextField(
            value = passwordDelegate.value,
            onValueChange = { passwordDelegate.value = it },
            modifier = Modifier.fillMaxWidth().listenBondImeAwareInput(),
            enabled = true,
            readOnly = false,
            textStyle = LocalTextStyle.current,
            label = { Text("新密码") },
            placeholder = null,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = passwordKeyboardOptions,
            singleLine = true,
            maxLines = 1,
            minLines = 1,
            interactionSource = null,
            colors = listenBondTextFieldColors(),
        )
        // Its value reaches onSave as the third argument; this class does not compare it with the
        // new password.
        OutlinedTextField(
            value = confirmPasswordDelegate.value,
            onValueChange = { confirmPasswordDelegate.value = it },
            modifier = Modifier.fillMaxWidth().listenBondImeAwareInput(),
            enabled = true,
            readOnly = false,
            textStyle = LocalTextStyle.current,
            label = { Text("确认新密码") },
            placeholder = null,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = passwordKeyboardOptions,
            singleLine = true,
            maxLines = 1,
            minLines = 1,
            interactionSource = null,
            colors = listenBondTextFieldColors(),
        )
        // The click lambda reads the states when it runs rather than when it is composed, so the
        // latest typed text is sent. While passwordSaving is true the button is disabled, which
        // blocks a second save until that flag is cleared.
        ListenBondPrimaryButton(
            onClick = {
                onSave(currentPasswordDelegate.value, passwordDelegate.value, confirmPasswordDelegate.value)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.passwordSaving,
            content = {
                Text(text = if (state.passwordSaving) "保存中..." else "保存新密码")
            },
        )
    }
}
