package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun claimNativeCallRealtimeEvents(
    apiClient: NativeAuthApiClient,
    session: NativeAuthSessionSnapshot,
    consumerId: String,
    topics: List<String>,
    limit: Int,
    leaseTtlSec: Int,
): NativeCallRealtimeClaim {
    val body = buildNativeCallRealtimeClaimBody(
        consumerId = consumerId,
        topics = topics,
        limit = limit,
        leaseTtlSec = leaseTtlSec,
    )
    val responseBody = apiClient.postAuthorizedJson(
        session = session,
        apiPath = "/realtime/events/claim",
        bodyJson = body,
    )
    return parseNativeCallRealtimeClaim(responseBody)
}

internal suspend fun ackNativeCallRealtimeEvents(
    apiClient: NativeAuthApiClient,
    session: NativeAuthSessionSnapshot,
    consumerId: String,
    claimToken: String,
    eventIds: List<String>,
): NativeCallRealtimeAck {
    val body = buildNativeCallRealtimeAckBody(
        consumerId = consumerId,
        claimToken = claimToken,
        eventIds = eventIds,
    )
    val responseBody = apiClient.postAuthorizedJson(
        session = session,
        apiPath = "/realtime/events/ack",
        bodyJson = body,
    )
    return parseNativeCallRealtimeAck(responseBody)
}

private fun buildNativeCallRealtimeClaimBody(
    consumerId: String,
    topics: List<String>,
    limit: Int,
    leaseTtlSec: Int,
): String {
    return JSONObject().apply {
        put("consumerId", consumerId.trim())
        // "topics" is omitted entirely when the list is empty, and each topic is trimmed before
        // sending.
        if (topics.isNotEmpty()) {
            put("topics", JSONArray().apply {
                topics.forEach { topic -> put(topic.trim()) }
            })
        }
        put("limit", limit)
        put("leaseTtlSec", leaseTtlSec)
    }.toString()
}

private fun buildNativeCallRealtimeAckBody(
    consumerId: String,
    claimToken: String,
    eventIds: List<String>,
): String {
    return JSONObject().apply {
        put("consumerId", consumerId.trim())
        put("claimToken", claimToken.trim())
        // "eventIds" is always sent, even as an empty array.
        put("eventIds", JSONArray().apply {
            eventIds.forEach { eventId -> put(eventId.trim()) }
        })
    }.toString()
}

internal fun parseNativeCallRealtimeClaim(rawJson: String): NativeCallRealtimeClaim {
    val root = SimpleJsonObject.parse(rawJson)
    val eventsArray = root.array("events")
    val events = mutableListOf<NativeCallRealtimeEvent>()
    val skippedEventIds = mutableListOf<String>()
    // A missing "events" array gives zero iterations, and entries that are not objects are
    // skipped.
    repeat(eventsArray?.length() ?: 0) { index ->
        val eventObject = eventsArray?.obj(index) ?: return@repeat
        val parsedEvent = parseNativeCallRealtimeEvent(eventObject)
        when {
            parsedEvent != null -> events.add(parsedEvent)
            // An event that fails to parse but still looks call-related is recorded as skipped, so
            // its id survives. Events on other topics are dropped without a trace.
            belongsToNativeCallClaim(eventObject) -> {
                eventIdForClaim(eventObject)?.let(skippedEventIds::add)
            }
            else -> Unit
        }
    }
    // Missing top-level fields become empty strings, never null.
    return NativeCallRealtimeClaim(
        consumerId = root.string("consumerId").orEmpty(),
        claimToken = root.string("claimToken").orEmpty(),
        leaseUntil = root.string("leaseUntil").orEmpty(),
        claimedAt = root.string("claimedAt").orEmpty(),
        events = events,
        skippedEventIds = skippedEventIds.distinct(),
    )
}

/**
 * Ids are tried in a fixed order: "eventId", "id", then the payload's "deliveryId" and
 * "messageId". A blank result becomes null, so no empty id is recorded.
 */
private fun eventIdForClaim(rawEvent: SimpleJsonObject): String? {
    return (rawEvent.string("eventId")
        ?: rawEvent.string("id")
        ?: rawEvent.obj("payload")?.string("deliveryId")
        ?: rawEvent.obj("payload")?.string("messageId"))
        ?.trim()
        ?.takeIf(String::isNotEmpty)
}

/**
 * An event without a topic is treated as call-related. Among notifications, only call invitations
 * count.
 */
private fun belongsToNativeCallClaim(rawEvent: SimpleJsonObject): Boolean {
    val topic = rawEvent.string("topic")?.trim()?.lowercase()
    if (topic == "notification.event") {
        val payload = rawEvent.obj("payload") ?: rawEvent
        val kind = payload.string("kind")?.trim()
        return kind.equals("call_invitation", ignoreCase = true)
    }
    return topic == null || isSupportedNativeCallRealtimeTopic(topic)
}

private fun parseNativeCallRealtimeAck(rawJson: String): NativeCallRealtimeAck {
    val root = SimpleJsonObject.parse(rawJson)
    return NativeCallRealtimeAck(
        consumerId = root.string("consumerId").orEmpty(),
        ackedEventIds = root.stringList("ackedEventIds"),
        alreadyAckedEventIds = root.stringList("alreadyAckedEventIds"),
        acknowledgedAt = root.string("acknowledgedAt").orEmpty(),
    )
}

internal fun parseNativeCallRealtimeEvent(rawJson: JSONObject?): NativeCallRealtimeEvent? {
    return parseNativeCallRealtimeEvent(
        runCatching { rawJson?.toString() }.getOrNull()?.trim().orEmpty().takeIf(String::isNotEmpty) ?: return null
    )
}

internal fun parseNativeCallRealtimeEvent(rawJson: String): NativeCallRealtimeEvent? {
    // Unparseable text yields null instead of throwing.
    val root = runCatching { SimpleJsonObject.parse(rawJson) }.getOrNull() ?: return null
    return parseNativeCallRealtimeEvent(root)
}

private fun parseNativeCallRealtimeEvent(rawJson: SimpleJsonObject): NativeCallRealtimeEvent? {
    val eventId = rawJson.string("eventId") ?: rawJson.string("id") ?: return null
    val rawTopic = rawJson.string("topic") ?: return null
    val payload = rawJson.obj("payload") ?: rawJson
    val payloadKind = payload.string("kind")?.lowercase()
    // Call invitations arrive as notification events and are mapped to the call topic.
    val isCanonicalCallInvitation =
        rawTopic.equals("notification.event", ignoreCase = true) &&
            payloadKind == "call_invitation"
    // Only call invitations are taken from "notification.event"; every other notification kind
    // yields null.
    if (rawTopic.equals("notification.event", ignoreCase = true) && !isCanonicalCallInvitation) return null
    val destination = payload.obj("destination")
    val presentation = payload.obj("presentation")
    // The invitation envelope is validated before any field is read, so a malformed invitation
    // never produces a partial event.
    if (isCanonicalCallInvitation &&
        !isValidCanonicalCallInvitationEnvelope(payload, destination, presentation)
    ) {
        return null
    }
    val destinationSessionId = destination?.string("id")
    val destinationCoReadingSessionId = destination?.string("anchorId")
    val topic = when {
        isCanonicalCallInvitation -> "call.invited"
        else -> rawTopic
    }
    // The aggregate id comes from, in order, the event itself, the payload's session id, then the
    // destination id. The event is dropped if all three are missing.
    val aggregateId = rawJson.string("aggregateId")
        ?: payload.string("sessionId")
        ?: destinationSessionId
        ?: return null
    // Ties the invitation's identities to the destination id. With a destination id of "abc", the
    // values "abc", "call:abc" and "call:abc:v2" match, while "call:abcd" does not.
    if (isCanonicalCallInvitation && (
        !canonicalEventIdentityIsBound(payload.string("eventIdentity")) ||
        !canonicalIdentityRefersTo(payload.string("aggregateIdentity"), destinationSessionId) ||
        !canonicalIdentityRefersTo(payload.string("clearIdentity"), destinationSessionId) ||
        !canonicalIdentityRefersTo(aggregateId, destinationSessionId)
    )) return null
    return NativeCallRealtimeEvent(
        eventId = eventId,
        topic = topic,
        aggregateId = aggregateId,
        sessionId = payload.string("sessionId") ?: destinationSessionId ?: aggregateId,
        callSessionId = payload.string("callSessionId") ?: destinationSessionId,
        coReadingSessionId = payload.string("coReadingSessionId") ?: destinationCoReadingSessionId,
        mode = payload.stringValue("mode"),
        operatorAccountId = payload.string("operatorAccountId"),
        mediaMode = payload.string("mediaMode") ?: presentation?.string("mediaMode"),
        acceptedAt = payload.string("acceptedAt"),
        startedAt = payload.string("startedAt"),
        acceptedByEndpointId = payload.string("acceptedByEndpointId"),
        handledByEndpointId = payload.string("handledByEndpointId"),
        endedByAccountId = payload.string("endedByAccountId"),
        reason = payload.string("reason"),
        action = payload.string("action") ?: payload.string("cause"),
        cursorLineIndex = payload.long("cursorLineIndex", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }?.toInt(),
        controlState = payload.string("controlState") ?: payload.string("state"),
        controlRevision = payload.long("controlRevision", Long.MIN_VALUE)
            .takeIf { it != Long.MIN_VALUE }
            ?.toInt()
            ?: payload.long("revision", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }?.toInt(),
        scrollSpeed = payload.double("scrollSpeed", Double.NaN).takeIf { !it.isNaN() },
        updatedAt = payload.string("updatedAt") ?: payload.string("effectiveAt"),
        accountId = payload.string("targetAccountId") ?: payload.string("accountId"),
        spaceId = payload.string("spaceId"),
        actionNonce = payload.string("actionNonce"),
        targetEndpointIds = if (payload.has("targetEndpointIds")) payload.stringList("targetEndpointIds") else null,
        occurredAt = payload.string("occurredAt"),
        createdAtEpochMs = parseCallCreatedAtEpochMs(payload)
            ?: parseIsoEpochMs(payload.string("occurredAt")),
        actionDeadlineEpochMs = if (payload.has("actionDeadlineEpochMs")) {
            // When the numeric key is present, a non-positive value gives null and the ISO fields
            // are not consulted.
            payload.long("actionDeadlineEpochMs").takeIf { it > 0L }
        } else {
            parseIsoEpochMs(payload.string("expiresAt") ?: payload.string("validUntil"))
        },
        aggregateVersion = payload.long("aggregateVersion", Long.MIN_VALUE).takeIf { it > 0L },
        schemaVersion = payload.long("schemaVersion", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
        eventIdentity = payload.string("eventIdentity"),
        aggregateIdentity = payload.string("aggregateIdentity"),
        clearIdentity = payload.string("clearIdentity"),
        privacyMode = presentation?.string("privacyMode") ?: payload.string("privacyMode"),
        notificationPolicy = presentation?.string("notificationPolicy") ?: payload.string("notificationPolicy"),
        coReadingControlSegmentId = payload.string("cursorSegmentId"),
        coReadingControlPreviewOffsetMs = parseOptionalNonNegativeInt(payload, "previewOffsetMs"),
        coReadingControlPreviewPlaybackState = payload.string("previewPlaybackState"),
    )
}

/**
 * Both sides are trimmed and must be non-empty. The value must be the whole identity, its last
 * ":"-separated segment, or a segment enclosed by colons.
 */
private fun canonicalIdentityRefersTo(identity: String?, value: String?): Boolean {
    val trimmedIdentity = identity?.trim().orEmpty()
    val expected = value?.trim().orEmpty()
    return trimmedIdentity.isNotEmpty() &&
        expected.isNotEmpty() &&
        (trimmedIdentity == expected ||
            trimmedIdentity.endsWith(":$expected") ||
            trimmedIdentity.contains(":$expected:"))
}

private fun canonicalEventIdentityIsBound(identity: String?): Boolean {
    val trimmedIdentity = identity?.trim().orEmpty()
    // The prefix check ignores case; blank or null identities fail.
    return trimmedIdentity.lowercase().startsWith("call_invitation:")
}

private fun isValidCanonicalCallInvitationEnvelope(
    payload: SimpleJsonObject,
    destination: SimpleJsonObject?,
    presentation: SimpleJsonObject?,
): Boolean {
    // Only schema version 1 is accepted; a missing value fails through the Long.MIN_VALUE default.
    if (payload.long("schemaVersion", Long.MIN_VALUE) != 1L) return false
    if (payload.string("kind")?.trim()?.equals("call_invitation", ignoreCase = true) != true) return false
    val targetAccountId = payload.string("targetAccountId")?.trim().orEmpty()
    if (targetAccountId.isEmpty()) return false
    val accountId = payload.string("accountId")?.trim().orEmpty()
    // "accountId" is optional, but when present it must match the target account, ignoring case.
    if (accountId.isNotEmpty() && !accountId.equals(targetAccountId, ignoreCase = true)) return false
    if (payload.string("eventIdentity")?.trim().isNullOrEmpty()) return false
    if (payload.string("aggregateIdentity")?.trim().isNullOrEmpty()) return false
    if (payload.string("clearIdentity")?.trim().isNullOrEmpty()) return false
    if (payload.long("aggregateVersion", Long.MIN_VALUE) <= 0L) return false
    // "occurredAt" is required and must parse as an instant.
    val occurredAt = parseIsoEpochMs(payload.string("occurredAt") ?: return false) ?: return false
    val validUntil = payload.string("validUntil") ?: payload.string("expiresAt")
    // Expiry is optional, but when it is given it must parse and fall strictly after "occurredAt".
    if (!validUntil.isNullOrBlank()) {
        val expiresAt = parseIsoEpochMs(validUntil) ?: return false
        if (expiresAt <= occurredAt) return false
    }
    val privacyMode = (presentation?.string("privacyMode") ?: payload.string("privacyMode"))
        ?.trim()
        ?.lowercase()
    // A null privacy mode is not in the set, so this field is required, unlike notification policy
    // and media mode.
    if (privacyMode !in setOf("private", "generic")) return false
    val notificationPolicy = (presentation?.string("notificationPolicy") ?: payload.string("notificationPolicy"))
        ?.trim()
        ?.lowercase()
    if (notificationPolicy != null && notificationPolicy !in setOf("full", "silent", "summary-only")) return false
    if (destination?.string("type")?.trim()?.lowercase() != "call") return false
    if (destination?.string("id")?.trim().isNullOrEmpty()) return false
    val mediaMode = (presentation?.string("mediaMode") ?: payload.string("mediaMode"))
        ?.trim()
        ?.lowercase()
    return mediaMode == null || mediaMode in setOf("voice", "video", "voice+activity", "video+activity")
}

private fun parseCallCreatedAtEpochMs(payload: SimpleJsonObject): Long? {
    // Presence of the numeric key alone decides the source. A zero or negative value yields null
    // rather than falling through to the ISO fields.
    if (payload.has("callCreatedAtEpochMs")) {
        return payload.long("callCreatedAtEpochMs").takeIf { it > 0L }
    }
    return sequenceOf("callCreatedAt", "initiatedAt", "occurredAt", "createdAt")
        .mapNotNull { name -> parseIsoEpochMs(payload.string(name)) }
        .firstOrNull()
}

internal fun parseIsoEpochMs(value: String?): Long? {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return null
    // Text that Instant.parse rejects yields null rather than throwing.
    return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
}

internal fun parseNativeCallRealtimeSocketEvent(rawJson: String): NativeCallRealtimeEvent? {
    if (rawJson.isBlank()) {
        return null
    }
    val root = runCatching { SimpleJsonObject.parse(rawJson) }.getOrNull() ?: return null
    // The strict parser runs first. The fallback is tried only when it returns null, for example
    // when an invitation envelope fails validation or an event lacks a topic the strict path
    // needs.
    val parsed = parseNativeCallRealtimeEvent(rawJson)
        ?: parseNativeCallRealtimeSocketEventFallback(root)
        ?: return null
    // The fallback accepts any topic, so this filter is what drops its results outside the call
    // and co-reading set. A "notification.event" that the strict parser rejected keeps its raw
    // topic there and is dropped here.
    return parsed.takeIf { isSupportedNativeCallRealtimeTopic(it.topic) }
}

private fun parseNativeCallRealtimeSocketEventFallback(rawJson: SimpleJsonObject): NativeCallRealtimeEvent? {
    val payload = rawJson.obj("payload") ?: rawJson
    val eventId = rawJson.string("eventId") ?: rawJson.string("id") ?: return null
    val topic = rawJson.string("topic") ?: return null
    val aggregateId = rawJson.string("aggregateId") ?: payload.string("sessionId") ?: return null
    val cursorLineIndex =
        if (payload.has("cursorLineIndex")) payload.long("cursorLineIndex", Long.MIN_VALUE)
            .takeIf { it != Long.MIN_VALUE }
            ?.toInt()
        else
            null
    val controlRevision =
        if (payload.has("controlRevision")) payload.long("controlRevision", Long.MIN_VALUE)
            .takeIf { it != Long.MIN_VALUE }
            ?.toInt()
        else
            null
    val fallbackRevision =
        controlRevision ?: payload.long("revision", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }?.toInt()
    val sessionId = payload.string("sessionId") ?: aggregateId
    // The fallback rejects empty identifiers, which the strict parser does not check.
    if (eventId.isEmpty() || topic.isEmpty() || aggregateId.isEmpty()) {
        return null
    }
    return NativeCallRealtimeEvent(
        eventId = eventId,
        topic = topic,
        aggregateId = aggregateId,
        sessionId = sessionId,
        callSessionId = payload.string("callSessionId"),
        coReadingSessionId = payload.string("coReadingSessionId"),
        mediaMode = payload.string("mediaMode"),
        acceptedAt = payload.string("acceptedAt"),
        startedAt = payload.string("startedAt"),
        acceptedByEndpointId = payload.string("acceptedByEndpointId"),
        handledByEndpointId = payload.string("handledByEndpointId"),
        endedByAccountId = payload.string("endedByAccountId"),
        reason = payload.string("reason"),
        action = payload.string("action") ?: payload.string("cause"),
        cursorLineIndex = cursorLineIndex,
        controlState = payload.string("controlState") ?: payload.string("state"),
        controlRevision = fallbackRevision,
        scrollSpeed = payload.double("scrollSpeed", Double.NaN).takeIf { !it.isNaN() },
        updatedAt = payload.string("updatedAt") ?: payload.string("effectiveAt"),
        accountId = payload.string("accountId"),
        spaceId = payload.string("spaceId"),
        actionNonce = payload.string("actionNonce"),
        targetEndpointIds = if (payload.has("targetEndpointIds")) payload.stringList("targetEndpointIds") else null,
        occurredAt = payload.string("occurredAt"),
        createdAtEpochMs = payload.long("callCreatedAtEpochMs", 0L).takeIf { it > 0L }
            ?: sequenceOf("callCreatedAt", "initiatedAt", "createdAt")
                .mapNotNull { name -> parseIsoEpochMs(payload.string(name)) }
                .firstOrNull(),
        actionDeadlineEpochMs = payload.long("actionDeadlineEpochMs", 0L).takeIf { it > 0L }
            ?: parseIsoEpochMs(payload.string("expiresAt") ?: payload.string("validUntil")),
        aggregateVersion = payload.long("aggregateVersion", 0L).takeIf { it > 0L },
        schemaVersion = payload.long("schemaVersion", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
        coReadingControlSegmentId = payload.string("cursorSegmentId"),
        coReadingControlPreviewOffsetMs = parseOptionalNonNegativeInt(payload, "previewOffsetMs"),
        coReadingControlPreviewPlaybackState = payload.string("previewPlaybackState"),
    )
}

private fun parseOptionalNonNegativeInt(payload: SimpleJsonObject, key: String): Int? {
    if (!payload.has(key)) return null
    val value = payload.long(key, Long.MIN_VALUE)
    // Values outside the Int range yield null, for example -1 or 2147483648.
    if (value !in 0L..Int.MAX_VALUE.toLong()) return null
    return value.toInt()
}

internal fun isSupportedNativeCallRealtimeTopic(topic: String): Boolean {
    // Matching trims and lowercases, so " Call.Ended " is supported.
    return when (topic.trim().lowercase()) {
        "call.invited" -> true
        "call.accepted" -> true
        "call.connected" -> true
        "call.handled_elsewhere" -> true
        "call.ended" -> true
        "co_reading.session_changed" -> true
        "co_reading.control_synced" -> true
        else -> false
    }
}

private fun JSONArray?.toStringList(): List<String> {
    if (this == null) {
        return emptyList()
    }

    return buildList {
        repeat(length()) { index ->
            val value = optString(index).trim()
            if (value.isNotEmpty()) {
                add(value)
            }
        }
    }
}
