/*
 * Posts the caller's JSON body and headers, unchanged, to the kind's createPath() through the
 * authorized client.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class CreatePoster(private val apiClient: NativeAuthApiClient) :
    suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String, Map<String, String>) -> String {
    /**
     * The client's response text is returned unparsed, and the caller decodes it.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        kind: PrivateSavedContentKind,
        body: String,
        headers: Map<String, String>,
    ): String = apiClient.postAuthorizedJson(snapshot, kind.createPath(), body, headers)
}
