/*
 * Wraps the API client's authorized JSON post as a suspend function of snapshot, path, body and
 * extra headers.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal fun postAuthorizedJsonWithHeaders(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
): suspend (NativeAuthSessionSnapshot, String, String, Map<String, String>) -> String = { snapshot, pathAndQuery, bodyJson, headers ->
    apiClient.postAuthorizedJson(
        session = snapshot,
        path = pathAndQuery,
        body = bodyJson,
        headers = PairChatPelvaniaRepository.relationshipHeaders(appMirrorStore) + headers,
    )
}
