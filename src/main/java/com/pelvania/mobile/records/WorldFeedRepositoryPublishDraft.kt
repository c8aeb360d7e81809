/*
 * Publishes a composer draft as a world post and parses the reply into an entry, using
 * participants loaded before the post.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

suspend fun WorldFeedRepository.publishDraft(
    snapshot: NativeAuthSessionSnapshot,
    draft: WorldComposerDraft,
): WorldEntry {
    require(draft.canPublish()) { "请先输入内容或选择媒体。" }
    val participants = loadParticipants(snapshot)
    val response = apiClient.postAuthorizedJson(
        session = snapshot,
        path = "/world/posts",
        body = buildWorldDraftRequestBody(snapshot, draft),
    )
    // An entry that is not visible in the current world counts as missing and makes the call
    // throw.
    val entry = parseWorldPostEntry(response, participants)
        ?.takeIf(::isVisibleInCurrentWorld)
    return entry ?: error("发布结果缺少可展示的动态内容。")
}
