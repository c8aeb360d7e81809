/*
 * Closes the change-phone availability dialog, then navigates from the held route to the
 * verify-code route, passing the navigate callback and the generation counter through.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenChangePhoneVerifyCodeAction(
    private val showChangePhoneAvailabilityDialogState: MutableState<Boolean>,
    private val route: ProfileSettingsRoute,
    private val onNavigate: (
        ProfileSettingsRoute,
        Boolean,
    ) -> Boolean,
    private val routeNavigationGenerationState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The dialog flag is cleared first, so the dialog is already hidden whatever navigate
        // does.
        showChangePhoneAvailabilityDialogState.value = false
        route.navigate(
            onNavigate = onNavigate,
            routeNavigationGenerationState = routeNavigationGenerationState,
            target = ProfileSettingsRoute.CHANGE_PHONE_VERIFY_CODE,
        )
    }
}
