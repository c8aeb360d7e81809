/*
 * Always passes true, with the held MutableState, to setShowLogoutConfirmationDialog each time it
 * is invoked.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ShowLogoutDialogAction7(
    private val showLogoutConfirmationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowLogoutConfirmationDialog(
            showLogoutConfirmationDialog,
            true
        )
    }
}
