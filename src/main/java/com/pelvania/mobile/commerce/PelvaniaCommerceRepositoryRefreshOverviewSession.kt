/*
 * Builds a suspend block that, given an auth snapshot, makes a gateway and returns the validated
 * overview for one region.
 */
package com.pelvania.mobile.commerce

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal fun PelvaniaCommerceRepository.refreshOverviewSession(
    countryRegion: String,
): suspend (snapshot: NativeAuthSessionSnapshot) -> PelvaniaCommerceOverview =
    { snapshot ->
        val gateway = gatewayFactory(snapshot)
        // Blank regions fall back to the default market.
        val normalizedCountryRegion = countryRegion.trim().ifBlank { "CN" }
        validated(gateway.overview(normalizedCountryRegion), clock())
    }
