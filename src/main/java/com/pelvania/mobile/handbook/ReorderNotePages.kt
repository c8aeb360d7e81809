/*
 * Sends a complete note page order built from the draft, tagged with the snapshot's revision, then
 * returns a freshly loaded snapshot instead of the draft.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

/**
 * Update canonical note ordering through the relationship-handbook reorder route.
 */
internal suspend fun RelationshipHandbookRepository.reorderNotePages(
    session: NativeAuthSessionSnapshot,
    snapshot: RelationshipHandbookSnapshot,
    draftSnapshot: RelationshipHandbookSnapshot
): RelationshipHandbookSnapshot {
    val availableIds = snapshot.notePageIds.filter(String::isNotBlank).distinct()
    // Draft ids absent from the snapshot are dropped: with available [a, b, c] and draft [c, x, a,
    // c], this gives [c, a].
    val orderedIds = draftSnapshot.notePageIds.filter(availableIds::contains).distinct()
    val retainedIds = orderedIds.toSet()
    val remainingIds = availableIds.filterNot(retainedIds::contains)
    // Pages the draft omits follow in snapshot order, so the example sends [c, a, b], with each
    // available id once.
    val nextIds = orderedIds + remainingIds
    val body = simpleJsonObject(
        "expectedRevision" to snapshot.revision.toString(),
        "pageIds" to jsonArray(nextIds.map(::simpleJsonString))
    )

    postAuthorizedJsonCall(session, "/relationship-handbook/pages/reorder", body)
    return loadSnapshot(session)
}
