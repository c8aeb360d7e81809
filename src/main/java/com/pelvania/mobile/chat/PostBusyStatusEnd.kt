package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

// busyStatusId is not sent: the end path carries no status id.
internal suspend fun postBusyStatusEnd(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
    snapshot: NativeAuthSessionSnapshot,
    spaceId: String,
    busyStatusId: String,
    idempotencyKey: String,
): String = apiClient.postAuthorizedJson(
    session = snapshot,
    path = canonicalBusyStatusEndPath(),
    body = "{}",
    headers = PairChatSkillRepository.relationshipHeaders(appMirrorStore, spaceId) +
        canonicalIdempotencyHeaders(idempotencyKey),
)
