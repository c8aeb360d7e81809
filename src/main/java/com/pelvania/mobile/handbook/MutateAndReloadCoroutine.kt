/*
 * Runs a handbook mutation and retries it once if the first attempt fails with HTTP 409 or 412,
 * after reloading the remote snapshot. A successful result is merged with the pending local
 * changes, saved locally, and has its scope marked verified before it is returned.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun RelationshipHandbookRepository.mutateAndReload(
    session: NativeAuthSessionSnapshot,
    snapshot: RelationshipHandbookSnapshot,
    optimisticSnapshot: RelationshipHandbookSnapshot,
    operation: suspend (
        NativeAuthSessionSnapshot,
        RelationshipHandbookSnapshot,
        RelationshipHandbookSnapshot,
    ) -> RelationshipHandbookSnapshot,
): RelationshipHandbookSnapshot {
    var currentSession = session
    var currentSnapshot = snapshot
    var currentOptimistic = optimisticSnapshot
    // The index it is 0 and then 1, so a conflict on the second attempt is rethrown.
    repeat(2) {
        try {
            requireSnapshotContext(currentSession, currentSnapshot)
            val result = operation(currentSession, currentSnapshot, currentOptimistic)
            // This merge happens only when local edits are pending, and it overlays them on the
            // server result.
            val merged = if (currentOptimistic.hasPendingLocalChanges) {
                mergePendingRelationshipHandbookSnapshot(result, currentOptimistic)
            } else {
                result
            }
            // The snapshot is saved before its scope is marked verified.
            persistLocalSnapshot(merged)
            markLocalScopeVerified(merged)
            return merged
        } catch (throwable: NativeAuthApiException) {
            // On a 409/412 conflict, reload the remote snapshot once and retry with the pending changes merged in.
            if (throwable.statusCode !in setOf(409, 412) || it == 1) {
                throw throwable
            }
            currentSnapshot = loadSnapshot(currentSession)
            // This merges the original optimisticSnapshot rather than the previous merge, so the
            // retry replays the same pending edits onto the reloaded remote.
            currentOptimistic = mergePendingRelationshipHandbookSnapshot(
                remote = currentSnapshot,
                pendingLocal = optimisticSnapshot,
            )
        }
    }
    error("关系手账结构化变更冲突重试未产生结果。")
}
