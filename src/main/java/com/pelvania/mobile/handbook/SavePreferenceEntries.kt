/*
 * Turns the draft's preference entries into a full replacement of the preference page's content.
 * It patches that content with the snapshot's page version as expectedVersion, then reloads the
 * snapshot instead of returning the draft.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

/**
 * Replace the canonical preference page content with the draft's entries.
 *
 * @param session Authenticated caller session
 * @param snapshot Current authoritative handbook snapshot
 * @param draftSnapshot Current editable preference draft
 * @return Refreshed authoritative handbook snapshot
 */
internal suspend fun RelationshipHandbookRepository.savePreferenceEntries(
    session: NativeAuthSessionSnapshot,
    snapshot: RelationshipHandbookSnapshot,
    draftSnapshot: RelationshipHandbookSnapshot
): RelationshipHandbookSnapshot {
    requireCanonicalStructuredPage(snapshot.preferencePageId, "偏好")
    // Each draft entry becomes an active item with an empty label and its text as the value. An
    // entry whose createdAt is null gets the current time from currentTimeProvider.
    val items = draftSnapshot.preferenceEntries.map { entry ->
        simpleJsonObject(
            "entryId" to simpleJsonString(entry.entryId),
            "ownerAccountId" to simpleJsonString(entry.ownerAccountId),
            "label" to simpleJsonString(""),
            "value" to simpleJsonString(entry.text),
            "status" to simpleJsonString("active"),
            "version" to entry.version.toString(),
            "createdAt" to simpleJsonString(entry.createdAt ?: currentTimeProvider())
        )
    }
    val content = simpleJsonObject(
        "title" to simpleJsonString(draftSnapshot.preferencePageTitle),
        "items" to jsonArray(items)
    )
    // expectedVersion comes from the authoritative snapshot, not from the draft.
    val body = simpleJsonObject(
        "expectedVersion" to snapshot.preferencePageVersion.toString(),
        "content" to content
    )
    val route = "/relationship-handbook/pages/" + encodePath(snapshot.preferencePageId)

    patchAuthorizedJsonCall(session, route, body)
    return loadSnapshot(session)
}
