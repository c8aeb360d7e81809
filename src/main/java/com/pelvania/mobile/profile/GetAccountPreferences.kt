/*
 * Exposes the auth API client's preference fetch as a suspend function value: callers pass a
 * session snapshot and get back the account preferences it returns.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountPreferences
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class GetAccountPreferences(
    private val receiver: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAccountPreferences {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAccountPreferences =
        receiver.getPreferences(snapshot)
}
