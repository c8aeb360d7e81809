/*
 * Loads the cached snapshot for the account and space only when the local store reports that
 * remote scope as verified, and returns null otherwise or when there is no store.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal fun RelationshipHandbookRepository.loadCachedSnapshot(
    session: NativeAuthSessionSnapshot,
    activeSpaceId: String,
): RelationshipHandbookSnapshot? {
    return localStore?.takeIf {
        it.isRemoteScopeVerified(session.accountId, activeSpaceId)
    }?.load(
        currentAccountId = session.accountId,
        spaceId = activeSpaceId,
    )
}
