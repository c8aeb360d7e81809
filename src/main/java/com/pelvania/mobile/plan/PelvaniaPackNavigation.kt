/*
 * No-argument callback that calls navigateRoute with the stored route, the navigation callback and
 * PACK.
 */
package com.pelvania.mobile.plan

internal class PelvaniaPackNavigation(
    private val route: PelvaniaContractRoute,
    private val onNavigateRoute: (PelvaniaContractRoute) -> Boolean
) : () -> Unit {
    override fun invoke() {
        navigateRoute(route, onNavigateRoute, PelvaniaContractRoute.PACK)
    }
}
