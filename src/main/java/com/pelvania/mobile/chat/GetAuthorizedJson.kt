/*
 * Wraps the API client's getAuthorizedJson as a suspend function of a session snapshot and a path
 * with query, adding relationship headers built at call time.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal fun getAuthorizedJson(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
): suspend (NativeAuthSessionSnapshot, String) -> String = { snapshot, pathAndQuery ->
    apiClient.getAuthorizedJson(
        session = snapshot,
        path = pathAndQuery,
        headers = PairChatPelvaniaRepository.relationshipHeaders(appMirrorStore),
    )
}
