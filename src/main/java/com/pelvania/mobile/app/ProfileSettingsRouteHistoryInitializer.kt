/*
 * Each call returns a new Compose MutableState whose history list holds only
 * ProfileSettingsRoute.HOME, so separate calls never share one list state.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.pelvania.mobile.profile.ProfileSettingsRoute

internal object ProfileSettingsRouteHistoryInitializer : () -> MutableState<List<ProfileSettingsRoute>> {
    override fun invoke(): MutableState<List<ProfileSettingsRoute>> =
        mutableStateOf(listOf(ProfileSettingsRoute.HOME))
}
