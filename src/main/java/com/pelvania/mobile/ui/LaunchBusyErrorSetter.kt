/*
 * Writes each string it receives into the shared error-text state, replacing the previous value.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class LaunchBusyErrorSetter(
    private val errorTextDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        errorTextDelegate.value = it
    }
}
