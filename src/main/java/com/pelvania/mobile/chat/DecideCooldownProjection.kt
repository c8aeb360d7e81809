/*
 * Refreshes the current thread's mediator projection after a cooldown decision, including the
 * proposal summary parsed from the decision response.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun decideCooldownProjection(
    repository: PairChatSkillRepository,
    snapshot: NativeAuthSessionSnapshot,
    spaceId: String,
    response: String,
): PairChatMediatorProjection {
    // Whitespace around the space id is dropped before it is used.
    val normalizedSpaceId = spaceId.trim()
    val currentThreadId = repository.requireCurrentThreadId()
    return repository.refreshMediatorProjection(
        snapshot,
        normalizedSpaceId,
        currentThreadId,
        parseCooldownProposalSummaryFromAction(response),
    )
}
