/*
 * Requests JSON through the client's authorized get for the given path and query, adding
 * relationship headers from the mirror store without a space id, and returns the raw string.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal suspend fun fetchAuthorizedJson(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
    snapshot: NativeAuthSessionSnapshot,
    pathAndQuery: String,
): String = apiClient.getAuthorizedJson(
    session = snapshot,
    path = pathAndQuery,
    headers = PairChatSkillRepository.relationshipHeaders(appMirrorStore),
)
