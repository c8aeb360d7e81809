/*
 * Turns the route back stack into plain enum names that Compose saveable state can store.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.saveable.SaverScope

private class PelvaniaContractRouteHistorySave :
    (SaverScope, List<PelvaniaContractRoute>) -> List<String> {
    override fun invoke(
        listSaver: SaverScope,
        history: List<PelvaniaContractRoute>,
    ): List<String> = history.map(PelvaniaContractRoute::name)
}
