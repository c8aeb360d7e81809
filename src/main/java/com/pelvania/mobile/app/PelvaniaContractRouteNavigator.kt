/*
 * Passes the next route to the navigation handler currently held in State and returns its result
 * unchanged.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

import com.pelvania.mobile.plan.PelvaniaContractRoute

internal class PelvaniaContractRouteNavigator(
    private val latestNavigatePelvaniaContractRoute: State<(PelvaniaContractRoute) -> Boolean>
) : (PelvaniaContractRoute) -> Boolean {
    /**
     * Reading value per call picks up handlers swapped in after construction.
     */
    override fun invoke(nextRoute: PelvaniaContractRoute): Boolean {
        return latestNavigatePelvaniaContractRoute.value.invoke(nextRoute)
    }
}
