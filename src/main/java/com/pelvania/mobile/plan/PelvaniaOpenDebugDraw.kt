/*
 * No-argument callback that passes the view model, the selected task state, the current route and
 * the navigation callback on to openDebugDraw.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class PelvaniaOpenDebugDraw(
    private val viewModel: PelvaniaContractViewModel,
    private val selectedTaskId: MutableState<String?>,
    private val route: PelvaniaContractRoute,
    private val onNavigateRoute: (PelvaniaContractRoute) -> Boolean
) : () -> Unit {
    override fun invoke() {
        openDebugDraw(viewModel, selectedTaskId, route, onNavigateRoute)
    }
}
