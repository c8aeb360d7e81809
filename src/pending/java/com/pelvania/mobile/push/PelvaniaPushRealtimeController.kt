package com.pelvania.mobile.push

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "PelvaniaPushRealtime"

fun unreadChatMessageKey(event: PelvaniaPushRealtimeEvent): String {
    // Prefers messageId only when it is non-blank after trimming, so a messageId of " " falls back
    // to the trimmed eventId.
    return event.messageId?.trim()?.takeIf { it.isNotEmpty() } ?: event.eventId.trim()
}

/**
 * limit and leaseTtlSec are sent as given, with no clamping here.
 */
suspend fun claimPelvaniaPushRealtimeEvents(
    apiClient: NativeAuthApiClient,
    session: NativeAuthSessionSnapshot,
    consumerId: String,
    topics: List<String>,
    limit: Int,
    leaseTtlSec: Int,
): PelvaniaPushRealtimeClaim {
    val body = buildPelvaniaPushRealtimeClaimBody(
        consumerId = consumerId,
        topics = topics,
        limit = limit,
        leaseTtlSec = leaseTtlSec,
    )
    return parsePelvaniaPushRealtimeClaim(
        apiClient.postAuthorizedJson(
            session,
            "/realtime/events/claim",
            body,
        ),
    )
}

suspend fun ackPelvaniaPushRealtimeEvents(
    apiClient: NativeAuthApiClient,
    session: NativeAuthSessionSnapshot,
    consumerId: String,
    claimToken: String,
    eventIds: List<String>,
): PelvaniaPushRealtimeAck {
    val body = buildPelvaniaPushRealtimeAckBody(
        consumerId = consumerId,
        claimToken = claimToken,
        eventIds = eventIds,
    )
    return parsePelvaniaPushRealtimeAck(
        apiClient.postAuthorizedJson(
            session,
            "/realtime/events/ack",
            body,
        ),
    )
}

private fun buildPelvaniaPushRealtimeClaimBody(
    consumerId: String,
    topics: List<String>,
    limit: Int,
    leaseTtlSec: Int,
): String {
    return JSONObject().apply {
        put("consumerId", consumerId.trim())
        // Each topic is trimmed, but blank topics are still sent.
        put("topics", JSONArray().apply { topics.forEach { put(it.trim()) } })
        put("limit", limit)
        put("leaseTtlSec", leaseTtlSec)
    }.toString()
}

private fun buildPelvaniaPushRealtimeAckBody(
    consumerId: String,
    claimToken: String,
    eventIds: List<String>,
): String {
    return JSONObject().apply {
        put("consumerId", consumerId.trim())
        put("claimToken", claimToken.trim())
        put("eventIds", JSONArray().apply { eventIds.forEach { put(it.trim()) } })
    }.toString()
}

fun parsePelvaniaPushRealtimeClaim(rawJson: String): PelvaniaPushRealtimeClaim {
    // A malformed claim response yields an empty claim instead of throwing, unlike the ack parse.
    val root = runCatching { SimpleJsonObject.parse(rawJson) }.getOrNull() ?: return PelvaniaPushRealtimeClaim(
        consumerId = "",
        claimToken = "",
        leaseUntil = "",
        claimedAt = "",
        events = emptyList(),
    )
    val array = root.array("events")
    val events = mutableListOf<PelvaniaPushRealtimeEvent>()
    val invalidEventIds = mutableListOf<String>()
    // A missing events array means no iterations and an empty claim list.
    for (index in 0 until (array?.length() ?: 0)) {
        // Entries that are not objects are skipped and are not recorded as invalid.
        val item = array?.obj(index) ?: continue
        val parsed = PelvaniaPushRealtimeEventParser.fromJson(item.toJsonString())
        if (parsed != null) {
            events.add(parsed)
        } else {
            // Events that cannot be parsed are collected by their id instead.
            PelvaniaPushRealtimeEventParser.eventIdForClaim(item)?.let(invalidEventIds::add)
        }
    }
    // Missing top-level fields become empty strings, not nulls.
    return PelvaniaPushRealtimeClaim(
        consumerId = root.string("consumerId").orEmpty(),
        claimToken = root.string("claimToken").orEmpty(),
        leaseUntil = root.string("leaseUntil").orEmpty(),
        claimedAt = root.string("claimedAt").orEmpty(),
        events = events,
        invalidEventIds = invalidEventIds.distinct(),
    )
}

private fun parsePelvaniaPushRealtimeAck(rawJson: String): PelvaniaPushRealtimeAck {
    // The org.json constructor throws JSONException on malformed input, so ack failures propagate
    // to the caller.
    val root = JSONObject(rawJson)
    return PelvaniaPushRealtimeAck(
        consumerId = root.optString("consumerId").trim(),
        ackedEventIds = root.optJSONArray("ackedEventIds").toTrimmedStringList(),
        alreadyAckedEventIds = root.optJSONArray("alreadyAckedEventIds").toTrimmedStringList(),
        acknowledgedAt = root.optString("acknowledgedAt").trim(),
    )
}

private fun JSONArray?.toTrimmedStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // Trims each entry and drops blank ones, so [" a ", ""] gives ["a"].
            opt(index)?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
        }
    }
}

internal fun normalizeToken(value: String): String {
    // Kotlin's lowercase() is locale-independent, so " AbC " always becomes "abc".
    return value.trim().lowercase()
}
