/*
 * Callback that calls navigateRoute with the current route, the navigation handler and the
 * discover route as the target.
 */
package com.pelvania.mobile.plan

internal class NavigateToDiscover(
    private val route: PelvaniaContractRoute,
    private val onNavigateRoute: (PelvaniaContractRoute) -> Boolean,
) : Function0<Unit> {
    override fun invoke() {
        navigateRoute(
            currentRoute = route,
            onNavigateRoute = onNavigateRoute,
            nextRoute = PelvaniaContractRoute.DISCOVER,
        )
    }
}
