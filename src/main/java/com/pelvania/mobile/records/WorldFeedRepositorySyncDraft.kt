/*
 * Stores the draft as the server's current draft.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

suspend fun WorldFeedRepository.syncDraft(
    snapshot: NativeAuthSessionSnapshot,
    draft: WorldComposerDraft,
): WorldComposerDraft {
    // A draft that cannot publish is never uploaded; the remote draft is cleared instead.
    if (!draft.canPublish()) {
        clearRemoteDraft(snapshot)
        return WorldComposerDraft()
    }

    val response = apiClient.putAuthorizedJson(
        session = snapshot,
        path = "/world/drafts/current",
        body = buildWorldDraftRequestBody(snapshot, draft),
    )
    // A reply that cannot be parsed falls back to an empty draft.
    return parseWorldDraftEnvelope(response) ?: WorldComposerDraft()
}
