/*
 * Logs out without a confirmation dialog: inside the given scope it calls the view model's logout
 * and, once that returns, notifies the host.
 */
package com.pelvania.mobile.profile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutNowAction(
    private val scope: CoroutineScope,
    private val viewModel: ProfileSettingsViewModel,
    private val onLogoutRequested: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            viewModel.logout()
            onLogoutRequested()
        }
    }
}
