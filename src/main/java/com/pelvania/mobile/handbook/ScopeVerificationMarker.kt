/*
 * Marks the snapshot's account and space as remote-scope verified in the local store, and does
 * nothing when there is no store.
 */
package com.pelvania.mobile.handbook

private fun RelationshipHandbookRepository.markLocalScopeVerified(
    snapshot: RelationshipHandbookSnapshot,
) {
    localStore?.markRemoteScopeVerified(
        currentAccountId = snapshot.currentAccountId,
        spaceId = snapshot.spaceId,
    )
}
