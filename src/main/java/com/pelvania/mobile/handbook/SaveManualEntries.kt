package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

/**
 * Replace the canonical manual page content with the draft's entries.
 *
 * @param session Authenticated caller session
 * @param snapshot Current authoritative handbook snapshot
 * @param draftSnapshot Current editable manual draft
 * @return Refreshed authoritative handbook snapshot
 */
internal suspend fun RelationshipHandbookRepository.saveManualEntries(
    session: NativeAuthSessionSnapshot,
    snapshot: RelationshipHandbookSnapshot,
    draftSnapshot: RelationshipHandbookSnapshot
): RelationshipHandbookSnapshot {
    requireCanonicalStructuredPage(snapshot.manualPageId, "关系说明书")
    // A blank section id gets one from nextManualSectionId by list position, and the same id is
    // both sent and encoded into the entry text.
    val sections = draftSnapshot.manualEntries.mapIndexed { index, entry ->
        val sectionId = entry.sectionId.ifBlank { nextManualSectionId(index) }
        simpleJsonObject(
            "sectionId" to simpleJsonString(sectionId),
            "text" to simpleJsonString(
                encodeManualEntryText(entry.entryId, entry.ownerAccountId, sectionId, entry.text)
            ),
            "status" to simpleJsonString("active"),
            "version" to entry.version.toString()
        )
    }
    val content = simpleJsonObject(
        "title" to simpleJsonString(draftSnapshot.manualPageTitle),
        "sections" to jsonArray(sections)
    )
    // The version comes from the authoritative snapshot, not the draft, so the request carries the
    // version last loaded.
    val body = simpleJsonObject(
        "expectedVersion" to snapshot.manualPageVersion.toString(),
        "content" to content
    )
    val route = "/relationship-handbook/pages/" + encodePath(snapshot.manualPageId)

    // The patch response is ignored; the snapshot is reloaded so callers get the state after the
    // write.
    patchAuthorizedJsonCall(session, route, body)
    return loadSnapshot(session)
}
