/*
 * Wraps an authorized JSON post to the fixed /messages/text path as a suspend function of a
 * session snapshot and body, adding relationship headers computed per call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal fun postTextMessage(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
): suspend (NativeAuthSessionSnapshot, String) -> String = { snapshot, body ->
    apiClient.postAuthorizedJson(
        session = snapshot,
        path = "/messages/text",
        body = body,
        headers = PairChatPelvaniaRepository.relationshipHeaders(appMirrorStore),
    )
}
