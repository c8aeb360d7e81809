/*
 * Flips the caller's own busy status: ends the given one, or else creates one and returns the
 * status parsed from the create response.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun toggleOwnBusyStatus(
    currentBusyStatus: BusyStatusSummary?,
    repository: PairChatSkillRepository,
    spaceId: String,
    snapshot: NativeAuthSessionSnapshot,
): BusyStatusSummary? {
    // Ending returns null without reading the end response.
    if (currentBusyStatus != null) {
        repository.endBusyStatusCanonicalJson(
            snapshot,
            spaceId.trim(),
            currentBusyStatus.busyStatusId,
            requireIdempotencyKey(repository.idempotencyKeyFactory()),
        )
        return null
    }
    // A key is drawn from the factory for this call, and a response that yields no own busy status
    // raises IllegalStateException.
    return repository.createBusyStatusCanonicalJson(
        snapshot,
        spaceId.trim(),
        requireIdempotencyKey(repository.idempotencyKeyFactory()),
    ).let { rawJson ->
        parseBusyStatusSnapshot(rawJson, spaceId.trim()).ownBusyStatus
    } ?: throw IllegalStateException("Core API did not return a busy status.")
}
