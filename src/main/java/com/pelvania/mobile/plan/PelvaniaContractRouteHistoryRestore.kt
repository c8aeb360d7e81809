package com.pelvania.mobile.plan

/**
 * Reverses PelvaniaContractRouteHistorySave by enum name; an empty list also restores to HOME
 * alone.
 */
private class PelvaniaContractRouteHistoryRestore :
    (List<String>) -> List<PelvaniaContractRoute> {
    // Unknown names are skipped; a history that doesn't start at HOME is reset to HOME alone.
    override fun invoke(names: List<String>): List<PelvaniaContractRoute> =
        names
            .mapNotNull { name -> runCatching { PelvaniaContractRoute.valueOf(name) }.getOrNull() }
            .takeIf { restored -> restored.firstOrNull() == PelvaniaContractRoute.HOME }
            ?: listOf(PelvaniaContractRoute.HOME)
}
