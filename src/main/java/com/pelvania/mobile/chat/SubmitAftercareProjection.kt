/*
 * Refreshes the current thread's mediator projection after aftercare is submitted; unlike the
 * cooldown helpers it passes no parsed summary, only the session, trimmed space id and thread id.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun submitAftercareProjection(
    repository: PairChatSkillRepository,
    snapshot: NativeAuthSessionSnapshot,
    spaceId: String,
): PairChatMediatorProjection {
    val normalizedSpaceId = spaceId.trim()
    val currentThreadId = repository.requireCurrentThreadId()
    return repository.refreshMediatorProjection(snapshot, normalizedSpaceId, currentThreadId)
}
