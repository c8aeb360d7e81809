package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

/**
 * Route, callback and generation counter are fixed at construction, and every invocation navigates
 * with them.
 */
internal class RelationshipDetailNavigation(private val route: ProfileSettingsRoute, private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean, private val routeNavigationGeneration: MutableIntState) : () -> Unit {
    override fun invoke() {
        // Navigates from the current route to the relationship detail page, keeping the default flag
        navigate(route, onNavigate, routeNavigationGeneration, ProfileSettingsRoute.RELATIONSHIP_DETAIL)
    }
}
