/*
 * Makes the auth client's account-profile lookup callable like a function, so a session snapshot
 * goes in and the account profile comes back.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient

internal class ProfileGatewayAccountProfileFunction(
    private val client: PlatformPelvaniaAuthClient,
) {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAccountProfile = client.getAccountProfile(snapshot)
}
