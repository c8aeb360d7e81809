/*
 * Builds a life capsule settings body from the request and sends it as a PATCH with the authority
 * headers read from the app mirror store. It returns the response text.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import java.util.UUID

internal suspend fun patchLifeCapsuleSettings(
    snapshot: NativeAuthSessionSnapshot,
    request: UpdateLifeCapsuleSettingsRequest,
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
): String {
    val body = LifeFeaturesTransportRepository.buildCanonicalLifeCapsuleSettingsBody(request)
    // Each settings update carries a fresh idempotency key.
    val headers = capturedLifeAuthorityHeaders(appMirrorStore::read) +
        mapOf("idempotency-key" to "life-capsule-settings-${UUID.randomUUID()}")
    return apiClient.patchAuthorizedJson(
        snapshot,
        "/life-capsule/settings",
        body,
        headers,
    )
}
