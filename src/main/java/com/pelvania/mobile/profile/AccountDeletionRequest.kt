package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** After a deletion request the local logout runs first, then the host's: the server ended the session, so none is left to revoke. */
private typealias AccountDeletionCompletion = LogoutNowAction

/**
 * The dialog is hidden before the deletion request starts. The completion gets the scope and
 * logout callback.
 */
internal class AccountDeletionRequest(private val viewModel: ProfileSettingsViewModel, private val showAccountDeletionConfirmationDialog: MutableState<Boolean>, private val scope: CoroutineScope, private val onLogoutRequested: () -> Unit) : () -> Unit {
    override fun invoke() {
        showAccountDeletionConfirmationDialog.value = false
        viewModel.requestAccountDeletion(AccountDeletionCompletion(scope, viewModel, onLogoutRequested))
    }
}
