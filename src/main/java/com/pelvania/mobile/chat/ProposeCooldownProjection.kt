/*
 * Refreshes the current thread's mediator projection after a cooldown proposal, passing the
 * summary parsed from the proposal response, the same steps decideCooldownProjection takes.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun proposeCooldownProjection(
    repository: PairChatSkillRepository,
    snapshot: NativeAuthSessionSnapshot,
    spaceId: String,
    response: String,
): PairChatMediatorProjection {
    val normalizedSpaceId = spaceId.trim()
    val currentThreadId = repository.requireCurrentThreadId()
    return repository.refreshMediatorProjection(
        snapshot,
        normalizedSpaceId,
        currentThreadId,
        parseCooldownProposalSummaryFromAction(response),
    )
}
