/*
 * Shared keyboard settings for the auth form's inputs. Phone and plain text fields move to the
 * next field, while OTP and password fields finish input.
 */
package com.pelvania.mobile.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

object NativeAuthFieldDefaults {
    /**
     * Phone entry uses a digit keyboard, like the OTP field.
     */
    val phoneKeyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Next,
    )
    val otpKeyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Done,
    )
    val textKeyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Text,
        imeAction = ImeAction.Next,
    )
    /**
     * Password keyboard type lets the system treat the input as a secret.
     */
    val passwordKeyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Password,
        imeAction = ImeAction.Done,
    )
}
