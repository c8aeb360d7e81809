/*
 * Closes the change-phone availability dialog, then asks the current route to navigate to the
 * password-verification step, passing the navigation callback and the shared generation counter
 * through.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ChangePhoneVerifyAction(
    private val showChangePhoneAvailabilityDialog: MutableState<Boolean>,
    private val route: ProfileSettingsRoute,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Cleared before navigating, so the dialog is already hidden whatever navigate returns.
        showChangePhoneAvailabilityDialog.value = false
        route.navigate(
            onNavigate,
            routeNavigationGeneration,
            ProfileSettingsRoute.CHANGE_PHONE_VERIFY_PASSWORD,
        )
    }
}
