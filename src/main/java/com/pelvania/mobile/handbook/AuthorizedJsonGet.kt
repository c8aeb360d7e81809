/*
 * Turns the API client's authorized JSON get into a suspend function of snapshot and path,
 * returning whatever string the client produces for that request.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class AuthorizedJsonGet(
    private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot, String) -> String {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, path: String): String = apiClient.getAuthorizedJson(snapshot, path)
}
