/*
 * Asks the API client for the current space under the given session snapshot and returns only that
 * space's id, as a suspend function.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class CurrentSpaceIdLookup(
    private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot) -> String {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): String = apiClient.getCurrentSpace(snapshot).id
}
