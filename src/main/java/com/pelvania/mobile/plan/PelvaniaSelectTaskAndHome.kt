/*
 * String callback that records the given task as selected and then calls navigateRoute with HOME.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class PelvaniaSelectTaskAndHome(
    private val selectedTaskId: MutableState<String?>,
    private val route: PelvaniaContractRoute,
    private val onNavigateRoute: (PelvaniaContractRoute) -> Boolean
) : (String) -> Unit {
    override fun invoke(taskId: String) {
        // The selection is stored before navigating, so the task id is already set when navigation
        // starts.
        selectedTaskId.value = taskId
        navigateRoute(route, onNavigateRoute, PelvaniaContractRoute.HOME)
    }
}
