/*
 * Helpers for the relationship retention gate: when to show it, how to reduce a state to a closure
 * identity and compare identities, when retention expires, how to summarize features, and how to
 * build repeatable submission keys. Blank strings count as missing once trimmed.
 */
package com.pelvania.mobile.app

import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

internal const val RELATIONSHIP_RETENTION_RETAIN_ACTION = "retain_temporarily"
internal const val RELATIONSHIP_RETENTION_CLEAR_ACTION = "clear_now"
internal const val RELATIONSHIP_RETENTION_HISTORY_CLEAR_ACTION = "history_clear"
internal const val RELATIONSHIP_RETENTION_DAYS_FOR_NON_MEMBER: Long = 7
internal val RELATIONSHIP_RETENTION_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * Both a session and a state that requires selection are needed.
 */
internal fun shouldPresentRelationshipRetentionGate(
    hasSession: Boolean,
    state: RelationshipRetentionState
): Boolean = hasSession && state.requiresSelection

/**
 * Returns null if the space id or end time is missing or blank after trimming. A blank epoch
 * becomes null and does not stop the identity from being built.
 */
internal fun RelationshipRetentionState.closureIdentity(): RelationshipClosureIdentity? {
    val spaceId = relationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }
    val closedAt = endedAt?.trim()?.takeIf { it.isNotEmpty() }
    if (spaceId == null || closedAt == null) return null
    return RelationshipClosureIdentity(
        relationshipSpaceId = spaceId,
        endedAt = closedAt,
        relationshipLifecycleEpoch = relationshipLifecycleEpoch?.trim()?.takeIf { it.isNotEmpty() }
    )
}

/**
 * End times are compared as parsed instants, so two texts for the same moment match. The epoch
 * must be exactly equal, so null matches only null. A state with no identity never matches.
 */
internal fun RelationshipRetentionState.matchesClosureIdentity(identity: RelationshipClosureIdentity): Boolean {
    val current = closureIdentity() ?: return false
    return current.relationshipSpaceId == identity.relationshipSpaceId &&
        relationshipEndInstantsMatch(current.endedAt, identity.endedAt) &&
        current.relationshipLifecycleEpoch == identity.relationshipLifecycleEpoch
}

/**
 * Blank or unparseable text gives null instead of throwing.
 */
internal fun parseInstant(value: String?): Instant? = value
    ?.trim()
    ?.takeIf { it.isNotEmpty() }
    ?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }

/**
 * If either side fails to parse, the result is false, even when both are null.
 */
internal fun relationshipEndInstantsMatch(first: String?, second: String?): Boolean {
    val firstInstant = parseInstant(first) ?: return false
    val secondInstant = parseInstant(second) ?: return false
    return firstInstant == secondInstant
}

// A missing epoch on either side counts as a match.
internal fun relationshipLifecycleEpochsMatch(first: String?, second: String?): Boolean {
    val firstEpoch = first?.trim()?.takeIf { it.isNotEmpty() }
    val secondEpoch = second?.trim()?.takeIf { it.isNotEmpty() }
    return firstEpoch == null || secondEpoch == null || firstEpoch == secondEpoch
}

internal fun relationshipRetentionExpiry(
    endedAt: String?,
    membershipExpiry: Instant? = null,
    now: Instant = Instant.now()
): Instant {
    // The base is seven days after the end time, or seven days after now if the end time fails to
    // parse. For example, an end two days before now gives five days from now.
    val base = parseInstant(endedAt)?.plus(Duration.ofDays(RELATIONSHIP_RETENTION_DAYS_FOR_NON_MEMBER))
        ?: now.plus(Duration.ofDays(RELATIONSHIP_RETENTION_DAYS_FOR_NON_MEMBER))
    // A membership expiry replaces the base whenever it is later than now, even if it is earlier
    // than the base.
    return membershipExpiry?.takeIf { it.isAfter(now) } ?: base
}

/**
 * The order comes from RelationshipRetentionFeature.ordered, not from the set. Features not listed
 * there are dropped, and an empty set gives an empty string.
 */
internal fun relationshipRetentionFeaturesSummary(
    features: Set<RelationshipRetentionFeature>
): String = RelationshipRetentionFeature.ordered
    .filter { it in features }
    .joinToString("、") { it.label }

// Deterministic key derived from account, action and closure identity.
internal fun relationshipRetentionSubmissionKey(
    accountId: String,
    identity: RelationshipClosureIdentity,
    action: String
): String = UUID.nameUUIDFromBytes(
    "$accountId:$action:${identity.stableKey}".toByteArray(StandardCharsets.UTF_8)
).toString()
