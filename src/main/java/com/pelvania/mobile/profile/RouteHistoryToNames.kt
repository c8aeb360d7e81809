/*
 * Converts a route history into enum constant names so Compose saveable state can store it.
 * NamesToRouteHistory reverses this.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.saveable.SaverScope

private object RouteHistoryToNames : (SaverScope, List<ProfileSettingsRoute>) -> List<String> {
    override fun invoke(
        scope: SaverScope,
        history: List<ProfileSettingsRoute>
    ): List<String> {
        // Keeps the order and any duplicates of the history.
        return history.map(ProfileSettingsRoute::name)
    }
}
