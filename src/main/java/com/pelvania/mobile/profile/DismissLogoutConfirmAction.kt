/*
 * Cancels the logout confirmation by only hiding its dialog, so no logout is started.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class DismissLogoutConfirmAction(
    private val showLogoutConfirmationDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutConfirmationDialog.value = false
    }
}
