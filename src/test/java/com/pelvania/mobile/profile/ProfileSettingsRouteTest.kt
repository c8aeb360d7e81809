/*
 * Checks the pure route-history helpers used by profile settings: the initial history, push, pop,
 * replace, and normalise.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.profile.ProfileSettingsRoute.DEVICE_AND_SECURITY
import com.pelvania.mobile.profile.ProfileSettingsRoute.DEVICE_BINDING
import com.pelvania.mobile.profile.ProfileSettingsRoute.DEVICE_MANAGEMENT
import com.pelvania.mobile.profile.ProfileSettingsRoute.HELP_ABOUT
import com.pelvania.mobile.profile.ProfileSettingsRoute.HOME
import com.pelvania.mobile.profile.ProfileSettingsRoute.NOTIFICATION_SETTINGS
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileSettingsRouteTest {
    @Test
    fun routeHistoryStartsAtHomeAndNeverRepeatsOrEmpties() {
        // A deep route starts with its full parent chain back to HOME.
        assertEquals(listOf(HOME, DEVICE_AND_SECURITY, DEVICE_MANAGEMENT, DEVICE_BINDING), profileSettingsInitialRouteHistory(DEVICE_BINDING))
        // Pushing the route already on top leaves the history unchanged.
        assertEquals(listOf(HOME, HELP_ABOUT), profileSettingsPushRoute(listOf(HOME, HELP_ABOUT), HELP_ABOUT))
        // Popping a history that holds only HOME keeps HOME.
        assertEquals(listOf(HOME), profileSettingsPopRoute(listOf(HOME)))
        // Replace swaps only the top entry.
        assertEquals(listOf(HOME, NOTIFICATION_SETTINGS), profileSettingsReplaceCurrentRoute(listOf(HOME, HELP_ABOUT), NOTIFICATION_SETTINGS))
        // Normalising puts HOME first and collapses the repeated HELP_ABOUT entries to one.
        assertEquals(listOf(HOME, HELP_ABOUT), profileSettingsNormalizeRouteHistory(listOf(HELP_ABOUT, HELP_ABOUT)))
    }
}
