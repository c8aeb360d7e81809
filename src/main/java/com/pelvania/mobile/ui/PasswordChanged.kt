/*
 * Copies each new password text into the shared password state as it arrives, without trimming or
 * checks.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

private class PasswordChanged(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        passwordState.value = it
    }
}
