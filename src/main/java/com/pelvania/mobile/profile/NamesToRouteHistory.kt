/*
 * Turns saved names back into a route history. Names that match no ProfileSettingsRoute constant
 * make valueOf throw, so they are dropped, and the rest are then normalized.
 */
package com.pelvania.mobile.profile

private object NamesToRouteHistory : (List<String>) -> List<ProfileSettingsRoute> {
    override fun invoke(names: List<String>): List<ProfileSettingsRoute> {
        return profileSettingsNormalizeRouteHistory(
            names.mapNotNull { name -> runCatching { ProfileSettingsRoute.valueOf(name) }.getOrNull() }
        )
    }
}
