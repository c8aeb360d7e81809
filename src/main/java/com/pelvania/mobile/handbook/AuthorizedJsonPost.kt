/*
 * Adapts the API client's authorized JSON post call into a suspend function of session snapshot,
 * path and body, passing all three unchanged and returning the client's string result.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class AuthorizedJsonPost(
    private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot, String, String) -> String {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        path: String,
        body: String,
    ): String = apiClient.postAuthorizedJson(snapshot, path, body)
}
