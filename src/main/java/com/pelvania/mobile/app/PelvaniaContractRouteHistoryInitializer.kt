/*
 * Each call returns a new Compose MutableState whose route history list holds only
 * PelvaniaContractRoute.HOME, so it is a fresh history starting at HOME.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.pelvania.mobile.plan.PelvaniaContractRoute

internal object PelvaniaContractRouteHistoryInitializer : () -> MutableState<List<PelvaniaContractRoute>> {
    override fun invoke(): MutableState<List<PelvaniaContractRoute>> =
        mutableStateOf(listOf(PelvaniaContractRoute.HOME))
}
