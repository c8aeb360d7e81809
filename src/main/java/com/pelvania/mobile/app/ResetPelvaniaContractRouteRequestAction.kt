/*
 * Resets the shared route request by storing a fresh default-constructed
 * PelvaniaContractRouteRequest; the state is non-nullable, so null cannot be used.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.plan.PelvaniaContractRouteRequest

private class ResetPelvaniaContractRouteRequestAction(
    private val pelvaniaContractRouteRequest: MutableState<PelvaniaContractRouteRequest>
) : () -> Unit {
    override fun invoke() {
        pelvaniaContractRouteRequest.value = PelvaniaContractRouteRequest()
    }
}
