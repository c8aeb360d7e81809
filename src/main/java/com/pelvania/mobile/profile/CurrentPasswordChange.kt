/*
 * Update handler for the current-password field: stores the typed text, then clears localError so
 * any earlier validation message disappears.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class CurrentPasswordChange(
    private val currentPassword: MutableState<String>,
    private val localError: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
            currentPassword.value = value
            localError.value = null
    }
}
