/*
 * Marks an upload intent as complete by posting an empty JSON object to that intent's path, with
 * the captured authority headers and an idempotency key.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

suspend fun completeLifeCapsuleUpload(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
    snapshot: NativeAuthSessionSnapshot,
    uploadId: String,
) {
    apiClient.postAuthorizedJson(
        session = snapshot,
        path = "/media/upload-intents/${LifeFeaturesTransportRepository.encodePathSegment(uploadId)}/complete",
        body = "{}",
        headers = capturedLifeAuthorityHeaders(appMirrorStore::read) +
            mapOf("idempotency-key" to "life-media-complete-${uploadId.trim()}"),
    )
}
