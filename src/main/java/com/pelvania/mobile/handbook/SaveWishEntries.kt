package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Save collaborative wish-list edits through the canonical page content route.
 *
 * @param session Authenticated caller session
 * @param snapshot Current authoritative handbook snapshot
 * @param draftSnapshot Current editable wish draft
 * @return Refreshed authoritative handbook snapshot
 */
internal suspend fun RelationshipHandbookRepository.saveWishEntries(
    session: NativeAuthSessionSnapshot,
    snapshot: RelationshipHandbookSnapshot,
    draftSnapshot: RelationshipHandbookSnapshot
): RelationshipHandbookSnapshot {
    requireCanonicalStructuredPage(snapshot.wishPageId, "共同愿望")
    val route = "/relationship-handbook/pages/" + encodePath(snapshot.wishPageId)
    // wishEntriesPatchBody gets the authoritative snapshot alongside the draft's entries, not the
    // draft snapshot itself.
    val body = wishEntriesPatchBody(snapshot, draftSnapshot.wishEntries)

    patchAuthorizedJsonCall(session, route, body)
    // Returns a fresh load, not the draft.
    return loadSnapshot(session)
}
