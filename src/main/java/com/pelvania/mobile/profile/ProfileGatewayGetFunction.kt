/*
 * Makes the profile repository's get callable like a function, taking a session snapshot and
 * returning the snapshot the repository produces.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ProfileGatewayGetFunction(
    private val repository: PelvaniaProductProfileRepository,
) {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot = repository.get(snapshot)
}
