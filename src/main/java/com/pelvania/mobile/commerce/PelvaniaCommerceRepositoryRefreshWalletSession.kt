/*
 * Builds a suspend block that makes a gateway from the auth snapshot and returns its validated
 * wallet.
 */
package com.pelvania.mobile.commerce

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal fun PelvaniaCommerceRepository.refreshWalletSession():
    suspend (snapshot: NativeAuthSessionSnapshot) -> PelvaniaCommerceWalletSnapshot =
    { snapshot ->
        validated(gatewayFactory(snapshot).wallet())
    }
