/*
 * Fetches one page of a kind's list with an authorized GET; page goes straight into
 * listPagePath(), so it must match whatever that builder expects.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ListPageFetcher(private val apiClient: NativeAuthApiClient) :
    suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        kind: PrivateSavedContentKind,
        page: String,
    ): String = apiClient.getAuthorizedJson(snapshot, kind.listPagePath(page))
}
