/*
 * Fetches a kind's list with an authorized GET on listPath() and returns the raw response text;
 * ListPageFetcher uses listPagePath() to fetch a page instead.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ListFetcher(private val apiClient: NativeAuthApiClient) :
    suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind) -> String {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        kind: PrivateSavedContentKind,
    ): String = apiClient.getAuthorizedJson(snapshot, kind.listPath())
}
