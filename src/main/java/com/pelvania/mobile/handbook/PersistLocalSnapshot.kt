package com.pelvania.mobile.handbook

/**
 * Persist a snapshot to the local store.
 */
internal suspend fun persistLocalSnapshot(
    store: RelationshipHandbookLocalStore,
    snapshot: RelationshipHandbookSnapshot
) {
    // Writes the given snapshot unchanged; nothing is filtered or merged here.
    store.save(snapshot)
}
