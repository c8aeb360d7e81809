/*
 * Forwards a profile route and its invokeBack flag to the current navigate lambda and returns its
 * Boolean.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.profile.ProfileSettingsRoute

internal class NavigateProfileRouteAction(
    private val latestNavigateProfileRoute: State<(ProfileSettingsRoute, Boolean) -> Boolean>,
) : (ProfileSettingsRoute, Boolean) -> Boolean {
    override fun invoke(nextRoute: ProfileSettingsRoute, invokeBack: Boolean): Boolean {
        // The lambda is read from state on each call, so a newer one takes effect without
        // rebuilding this object.
        return latestNavigateProfileRoute.value.invoke(nextRoute, invokeBack)
    }
}
