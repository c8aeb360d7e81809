/*
 * Bundles the route state, media picker launcher and pending avatar holder into a no-argument
 * callback that forwards all of them to openAvatarPicker.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.media.MediaPickerLauncher

internal class AvatarPickerOpener(
    private val latestRouteSurfaceActive: State<Boolean>,
    private val mediaPickerLauncher: MediaPickerLauncher,
    private val pendingAvatarPath: MutableState<String?>,
    private val route: ProfileSettingsRoute,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    /**
     * The holders themselves are passed, not their current values, so openAvatarPicker receives
     * the state objects.
     */
    override fun invoke() = openAvatarPicker(
        latestRouteSurfaceActive,
        mediaPickerLauncher,
        pendingAvatarPath,
        route,
        onNavigate,
        routeNavigationGeneration,
    )
}
