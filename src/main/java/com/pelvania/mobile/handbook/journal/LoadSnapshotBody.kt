/*
 * Resolves the current space, stores the account and space ids in the caller's refs, then merges
 * that space's remote pages into the local cache.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

import kotlin.jvm.internal.Ref

internal suspend fun SharedJournalRepository.loadSnapshotBody(
    snapshot: NativeAuthSessionSnapshot,
    provenRemoteAccountId: Ref.ObjectRef<String?>,
    provenRemoteSpaceId: Ref.ObjectRef<String?>,
): SharedJournalSnapshot {
    val currentSpaceId = resolveCurrentSpaceId(snapshot) ?: throw IllegalStateException("当前关系空间不可用，已停止读取关系手记。")
    // The refs are set before the remote load, so callers still hold them if loading fails; a
    // blank account id becomes null.
    provenRemoteAccountId.element = snapshot.accountId.trim().takeIf(String::isNotEmpty)
    provenRemoteSpaceId.element = currentSpaceId

    val remoteRecords = loadRemotePages(snapshot, currentSpaceId)
    return mergeRemotePagesIntoLocalCache(
        remoteRecords,
        snapshot,
        currentSpaceId,
    )
}
