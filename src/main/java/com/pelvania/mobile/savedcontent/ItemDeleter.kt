/*
 * Sends an authorized DELETE to the item path that the kind builds from itemId, and returns the
 * client's response text unread.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ItemDeleter(private val apiClient: NativeAuthApiClient) :
    suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        kind: PrivateSavedContentKind,
        itemId: String,
    ): String = apiClient.deleteAuthorizedJson(snapshot, kind.itemPath(itemId))
}
