/*
 * Callback that closes the draw on the view model and then calls navigateRoute with the current
 * route, the callback and PACK.
 */
package com.pelvania.mobile.plan

internal class PelvaniaCloseDrawAndNavigate(
    private val viewModel: PelvaniaContractViewModel,
    private val route: PelvaniaContractRoute,
    private val onNavigateRoute: (PelvaniaContractRoute) -> Boolean
) : () -> Unit {
    override fun invoke() {
        // The draw is closed before navigation starts.
        viewModel.closeDraw()
        navigateRoute(route, onNavigateRoute, PelvaniaContractRoute.PACK)
    }
}
