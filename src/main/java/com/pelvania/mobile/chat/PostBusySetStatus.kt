/*
 * Posts the canonical busy set-status body to the canonical busy status path under the caller's
 * session and returns the raw response string.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

/**
 * The idempotency key travels only in the headers, beside the space-scoped relationship headers;
 * the body never varies.
 */
internal suspend fun postBusySetStatus(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
    snapshot: NativeAuthSessionSnapshot,
    spaceId: String,
    idempotencyKey: String,
): String = apiClient.postAuthorizedJson(
    session = snapshot,
    path = canonicalBusyStatusPath(),
    body = canonicalBusySetStatusBody(),
    headers = PairChatSkillRepository.relationshipHeaders(appMirrorStore, spaceId) +
        canonicalIdempotencyHeaders(idempotencyKey),
)
