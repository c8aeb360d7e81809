/*
 * Asks the server for an upload intent. It builds the JSON body from the request, posts it with
 * the captured authority headers, and parses the reply into a LifeCapsuleUploadIntent.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

suspend fun requestLifeCapsuleUploadIntent(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
    snapshot: NativeAuthSessionSnapshot,
    request: LifeCapsuleUploadIntentRequest,
): LifeCapsuleUploadIntent {
    val body = LifeFeaturesTransportRepository.buildLifeCapsuleUploadIntentBody(request)
    val response = apiClient.postAuthorizedJson(
        session = snapshot,
        path = "/media/upload-intents",
        body = body,
        headers = capturedLifeAuthorityHeaders(appMirrorStore::read) +
            request.idempotencyKey
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { mapOf("idempotency-key" to it) }
                .orEmpty(),
    )
    return LifeFeaturesTransportRepository.parseLifeCapsuleUploadIntent(response)
}
