/*
 * Navigation callback that ignores both the route and the flag and always returns false.
 */
package com.pelvania.mobile.profile

private object NavigationDenied : (ProfileSettingsRoute, Boolean) -> Boolean {
    override fun invoke(route: ProfileSettingsRoute, flag: Boolean): Boolean {
        return false
    }
}
