/*
 * Removes an entry from the world feed, choosing the delete endpoint by the entry's source, and
 * returns the string the delete call yields.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun WorldFeedRepository.deleteWorldEntry(
    snapshot: NativeAuthSessionSnapshot,
    entry: WorldEntry,
): String {
    return when (entry.source) {
        // Manual posts delete the post itself, keyed by canonicalPostId, or by the entry id when
        // that is null.
        WorldSource.MANUAL_POST -> apiClient.deleteAuthorizedJson(
            snapshot,
            "/world/posts/${encodePathSegment(entry.canonicalPostId ?: entry.id)}",
        )

        WorldSource.CO_READING -> {
            // If the entry is not removable, require throws before any request is sent.
            require(entry.canRemoveFromWorld) { "关系共读作品不能从动态中删除。" }
            apiClient.deleteAuthorizedJson(
                snapshot,
                "/world/feed/${encodePathSegment(entry.id)}/view",
            )
        }

        else -> apiClient.deleteAuthorizedJson(
            snapshot,
            "/world/feed/${encodePathSegment(entry.id)}/view",
        )
    }
}
