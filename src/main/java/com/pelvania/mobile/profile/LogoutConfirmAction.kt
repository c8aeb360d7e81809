package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LogoutConfirmAction(
    private val scope: CoroutineScope,
    private val showLogoutConfirmationDialog: MutableState<Boolean>,
    private val viewModel: ProfileSettingsViewModel,
    private val onLogoutRequested: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        showLogoutConfirmationDialog.value = false
        scope.launch {
            // The dialog is hidden at once; logout waits 120 ms inside the coroutine.
            delay(120)
            // The host revokes the session, then logs out locally (ProfileSettingsRepository.logout): that
            // renews the endpoint id, which the revoke is checked against.
            onLogoutRequested()
        }
    }
}
