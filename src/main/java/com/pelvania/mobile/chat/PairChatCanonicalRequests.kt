/*
 * Builds the relative request paths and the idempotency header for busy-agent calls, and turns
 * Core API JSON replies into busy-status, private-notice and buffered-message models. Ids that go
 * into paths pass through PairChatSkillRepository.encodePathSegment. Each action path is built on
 * top of its base path. The snapshot and list readers accept either a bare or a wrapped reply, or
 * one of two array names, and they drop entries that lack an id. The validate functions throw
 * IllegalStateException through check when the reply names a different id from the one that was
 * acted on.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.mirror.AppMirrorStore
import org.json.JSONArray
import org.json.JSONObject

// Paths, headers and readers of the pair chat's canonical busy-agent requests (busy status, busy
// decisions, buffered messages, private notices), shared by PairChatSkillRepository and its helpers.

internal fun canonicalIdempotencyHeaders(idempotencyKey: String): Map<String, String> =
    mapOf("Idempotency-Key" to requireIdempotencyKey(idempotencyKey))

/**
 * The key is trimmed first, so a key of only spaces throws IllegalArgumentException just like an
 * empty one, and the trimmed key is what goes into the header.
 */
internal fun requireIdempotencyKey(idempotencyKey: String): String =
    idempotencyKey.trim().ifEmpty { throw IllegalArgumentException("Idempotency key is required.") }

internal fun canonicalBusyStatusPath(): String = "/busy-status"

internal fun canonicalBusyStatusEndPath(): String = "/busy-status/end"

internal fun canonicalBusySetStatusBody(): String = """{"status":"busy"}"""

internal fun canonicalBusyPrivateNoticesPath(): String = "/busy-private-notices"

internal fun canonicalBusyPrivateNoticeDismissPath(noticeId: String): String =
    "/busy-private-notices/${PairChatSkillRepository.encodePathSegment(noticeId)}/dismiss"

internal fun canonicalBusyDecisionPath(decisionId: String): String =
    "/busy-decisions/${PairChatSkillRepository.encodePathSegment(decisionId)}"

/**
 * Only the decision id is encoded; the action is appended as given, so it must already be a valid
 * path segment.
 */
internal fun canonicalBusyDecisionActionPath(decisionId: String, action: String): String =
    canonicalBusyDecisionPath(decisionId) + "/" + action

internal fun canonicalBusyBufferedMessagesPath(): String = "/busy-buffered-messages"

/**
 * The id is encoded but the action is appended as given, as in the decision action path.
 */
internal fun canonicalBusyBufferedMessageActionPath(bufferedMessageId: String, action: String): String =
    "/busy-buffered-messages/${PairChatSkillRepository.encodePathSegment(bufferedMessageId)}/$action"

/** The relationship authority headers of the mirrored pair, checked against spaceId when given. */
internal fun AppMirrorStore.fromContextRelationshipHeaders(spaceId: String? = null): Map<String, String> =
    read().requireRelationshipAuthorityHeaders(spaceId?.trim()?.ifEmpty { null })

/** The snapshot may come bare or under "busyStatus"; a missing side stays null. */
internal fun parseBusyStatusSnapshot(rawJson: String, spaceId: String): BusyStatusSnapshot {
    val root = JSONObject(rawJson)
    // The wrapper is used only when it holds at least one side. A "busyStatus" object with neither
    // key falls back to the root, so {"busyStatus":{},"ownBusyStatus":{...}} is read from the
    // root.
    val json = root.optJSONObject("busyStatus")?.takeIf { it.has("ownBusyStatus") || it.has("partnerBusyStatus") } ?: root
    // A spaceId in the reply wins, and a missing or blank one falls back to the trimmed caller
    // spaceId. A side whose summary has no busyStatusId also ends up null.
    return BusyStatusSnapshot(
        spaceId = json.optString("spaceId").trim().ifEmpty { spaceId.trim() },
        ownBusyStatus = json.optJSONObject("ownBusyStatus")?.let(::parseBusyStatusSummary),
        partnerBusyStatus = json.optJSONObject("partnerBusyStatus")?.let(::parseBusyStatusSummary),
        status = json.optString("status").trim().ifEmpty { null },
        checkedAt = json.optString("checkedAt").trim().ifEmpty { null },
        privateNotices = parseBusyPrivateNotices(json.optJSONArray("privateNotices")),
    )
}

private fun parseBusyStatusSummary(json: JSONObject): BusyStatusSummary? {
    // A missing or blank busyStatusId makes the whole function return null. Every other field
    // becomes an empty string when absent, since optString gives "" for a missing key.
    val id = json.optString("busyStatusId").trim().ifEmpty { return null }
    return BusyStatusSummary(
        busyStatusId = id,
        ownerAccountId = json.optString("ownerAccountId").trim(),
        status = json.optString("status").trim(),
        startedAt = json.optString("startedAt").trim(),
        endsAt = json.optString("endsAt").trim(),
        createdAt = json.optString("createdAt").trim(),
        updatedAt = json.optString("updatedAt").trim(),
    )
}

/**
 * A null array gives the range 0 until 0 and so an empty list, which means the !! below is never
 * reached. Entries that are not objects, or that have a blank noticeId, are skipped.
 */
private fun parseBusyPrivateNotices(array: JSONArray?): List<BusyPrivateNotice> =
    (0 until (array?.length() ?: 0)).mapNotNull { index ->
        val json = array!!.optJSONObject(index) ?: return@mapNotNull null
        BusyPrivateNotice(
            noticeId = json.optString("noticeId").trim().ifEmpty { return@mapNotNull null },
            threadId = json.optString("threadId").trim(),
            kind = json.optString("kind").trim(),
            visibility = json.optString("visibility").trim(),
            createdAt = json.optString("createdAt").trim(),
        )
    }

internal fun parseBusyPrivateNoticeList(rawJson: String): BusyPrivateNoticeList {
    val root = JSONObject(rawJson)
    // "items" is read first, and "notices" only when "items" is absent or not an array; loadedAt
    // is "" when missing.
    return BusyPrivateNoticeList(
        items = parseBusyPrivateNotices(root.optJSONArray("items") ?: root.optJSONArray("notices")),
        loadedAt = root.optString("loadedAt").trim(),
    )
}

/** The response must name the dismissed notice, bare or under "notice". */
internal fun validateBusyPrivateNoticeActionResponse(rawJson: String, noticeId: String) {
    val root = JSONObject(rawJson)
    // Only the returned id is trimmed. The caller's noticeId is compared as given, and a reply
    // with no noticeId in either shape yields "" and fails the check.
    val returnedId = (root.optJSONObject("notice") ?: root).optString("noticeId").trim()
    check(returnedId == noticeId) { "Core API returned another busy notice." }
}

/** The response must name the decision acted on, bare or under "decision". */
internal fun validateBusyDecisionActionResponse(rawJson: String, decisionId: String) {
    val root = JSONObject(rawJson)
    // This follows the same rule as the notice check: the returned id is trimmed, the caller's id
    // is not, and a missing id fails.
    val returnedId = (root.optJSONObject("decision") ?: root).optString("decisionId").trim()
    check(returnedId == decisionId) { "Core API returned another busy decision." }
}

/**
 * The single-message reader's null result becomes an IllegalStateException through error.
 */
internal fun parseBusyBufferedMessage(rawJson: String): BusyBufferedMessage =
    parseBusyBufferedMessageActionResponse(rawJson) ?: error("Core API did not return a valid buffered message.")

internal fun parseBusyBufferedMessageList(rawJson: String): List<BusyBufferedMessage> {
    val root = JSONObject(rawJson)
    // A reply with neither an "items" nor a "bufferedMessages" array gives an empty list rather
    // than an error.
    val array = root.optJSONArray("items") ?: root.optJSONArray("bufferedMessages") ?: return emptyList()
    // Each object is turned back into a string and reparsed by the single-message reader. Entries
    // that reader rejects are dropped here, whereas parseBusyBufferedMessage throws on them.
    return (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let { parseBusyBufferedMessageActionResponse(it.toString()) }
    }
}
