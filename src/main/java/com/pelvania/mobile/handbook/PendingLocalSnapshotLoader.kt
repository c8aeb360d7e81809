/*
 * Loads the locally stored snapshot for the session's account and the remote snapshot's space
 * without checking whether that scope is verified, and returns null when there is no local store.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal fun RelationshipHandbookRepository.loadPendingLocalSnapshot(
    session: NativeAuthSessionSnapshot,
    remoteSnapshot: RelationshipHandbookSnapshot,
): RelationshipHandbookSnapshot? {
    return localStore?.load(
        currentAccountId = session.accountId,
        spaceId = remoteSnapshot.spaceId,
    )
}
