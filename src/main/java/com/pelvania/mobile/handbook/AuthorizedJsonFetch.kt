/*
 * Exposes the API client's authorized JSON read as a suspend function of session snapshot and
 * path, passing both through and returning the client's string result.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class AuthorizedJsonFetch(
    private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot, String) -> String {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, path: String): String = apiClient.getAuthorizedJson(snapshot, path)
}
