/*
 * Posts a caller-built body to the setlog capture-sessions endpoint and returns the raw response
 * text.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

suspend fun postLifeCaptureSession(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
    snapshot: NativeAuthSessionSnapshot,
    body: String,
    idempotencyKey: String,
): String =
    apiClient.postAuthorizedJson(
        session = snapshot,
        path = "/life-capsule/setlog/capture-sessions",
        body = body,
        headers = capturedLifeAuthorityHeaders(appMirrorStore::read) +
            mapOf("idempotency-key" to idempotencyKey),
    )
