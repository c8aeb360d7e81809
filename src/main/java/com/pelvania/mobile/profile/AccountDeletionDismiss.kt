/*
 * Dismiss callback for the account deletion confirmation dialog: each invocation hides it by
 * writing false to the shared visibility state.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class AccountDeletionDismiss(private val showAccountDeletionConfirmationDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAccountDeletionConfirmationDialog.value = false
    }
}
