/*
 * String callback that passes the view model, the selected task state, the route, the navigation
 * callback and the given task id on to openDraw.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class PelvaniaOpenDraw(
    private val viewModel: PelvaniaContractViewModel,
    private val selectedTaskId: MutableState<String?>,
    private val route: PelvaniaContractRoute,
    private val onNavigateRoute: (PelvaniaContractRoute) -> Boolean
) : (String) -> Unit {
    override fun invoke(taskId: String) {
        openDraw(viewModel, selectedTaskId, route, onNavigateRoute, taskId)
    }
}
