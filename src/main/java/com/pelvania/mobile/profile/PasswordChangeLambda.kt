/*
 * A field-change callback that copies each typed new password into its shared state unchanged.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class PasswordChangeLambda(
    private val passwordDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        passwordDelegate.value = it
    }
}
