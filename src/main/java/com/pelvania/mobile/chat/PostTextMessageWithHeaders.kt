/*
 * Does the same /messages/text post as the plain text-message variant, but merges caller-supplied
 * headers into each request.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal fun postTextMessageWithHeaders(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
): suspend (NativeAuthSessionSnapshot, String, Map<String, String>) -> String = { snapshot, body, headers ->
    val relationshipHeaders = PairChatPelvaniaRepository.relationshipHeaders(appMirrorStore) + headers
    apiClient.postAuthorizedJson(
        session = snapshot,
        path = "/messages/text",
        body = body,
        headers = relationshipHeaders,
    )
}
