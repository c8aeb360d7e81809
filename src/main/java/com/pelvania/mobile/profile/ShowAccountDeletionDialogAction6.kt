/*
 * No-argument function object that always passes true, together with the held MutableState, to
 * setShowAccountDeletionConfirmationDialog; it never passes false.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ShowAccountDeletionDialogAction6(
    private val showAccountDeletionConfirmationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowAccountDeletionConfirmationDialog(
            showAccountDeletionConfirmationDialog,
            true
        )
    }
}
