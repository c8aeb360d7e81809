/*
 * Posts to the kind's retry path for itemId through the authorized client with the caller's
 * headers; the body is always an empty JSON object, so only the path and headers carry data.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class RetryPoster(private val apiClient: NativeAuthApiClient) :
    suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String, Map<String, String>) -> String {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        kind: PrivateSavedContentKind,
        itemId: String,
        headers: Map<String, String>,
    ): String = apiClient.postAuthorizedJson(snapshot, kind.retryPath(itemId), "{}", headers)
}
