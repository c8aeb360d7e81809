/*
 * Fetches one item with an authorized GET on the path the kind builds from itemId, and returns the
 * response text unparsed for the caller.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ItemFetcher(private val apiClient: NativeAuthApiClient) :
    suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        kind: PrivateSavedContentKind,
        itemId: String,
    ): String = apiClient.getAuthorizedJson(snapshot, kind.itemPath(itemId))
}
