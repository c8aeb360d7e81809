/*
 * A predicate that returns true for every ProfileSettingsRoute except HOME.
 */
package com.pelvania.mobile.profile

private object RouteIsNotHome : (ProfileSettingsRoute) -> Boolean {
    override fun invoke(route: ProfileSettingsRoute): Boolean {
        return route != ProfileSettingsRoute.HOME
    }
}
