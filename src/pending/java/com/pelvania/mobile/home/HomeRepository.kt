package com.pelvania.mobile.home

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import java.time.Instant

/**
 * Returns the first key's non-null string, or null when none match.
 */
internal fun SimpleJsonObject.stringAny(vararg keys: String): String? {
    keys.forEach { key ->
        string(key)?.let { return it }
    }
    return null
}

internal fun SimpleJsonObject.longAny(vararg keys: String): Long? {
    // The first key present wins. Later keys are never tried, even if that value is unusable.
    return keys.firstOrNull { has(it) }?.let { key -> long_(key, -1L) }
}

internal fun SimpleJsonObject.containsSensitiveNonProjectionFields(): Boolean {
    val sensitiveKeys = setOf(
        "creditStatus",
        "remainingCredits",
        "activeSourceType",
        "activePeriodEndAt",
        "evaluatedAt",
        "availableMilliPoints",
        "available_milli_points",
        "reservedMilliPoints",
        "reserved_milli_points",
        "usedMilliPoints",
        "used_milli_points",
        "providerCostCny",
        "provider_cost_cny",
        "phoneCredit",
        "phone_credit",
        "phonePoolCode",
        "phone_pool_code",
    )
    // Checks top-level keys only. Both camelCase and snake_case spellings are listed.
    return keys().any { it in sensitiveKeys }
}

internal fun projectionExpired(expiresAt: String, now: Instant): Boolean {
    // An unparseable timestamp counts as expired, and so does one equal to now, because isAfter is
    // strict.
    return runCatching { Instant.parse(expiresAt).isAfter(now) }.getOrDefault(false).not()
}

// Without a credit projection, fall back to an "unavailable" credit snapshot for the resolved account.
internal fun HomeMirrorSnapshot.withFailClosedEnergyProjection(
    session: NativeAuthSessionSnapshot,
): HomeMirrorSnapshot {
    // An existing credit projection is never replaced.
    if (pelvaniaCredit != null) return this
    val snapshotAt = this.snapshotAt?.trim()?.takeIf { it.isNotEmpty() } ?: Instant.now().toString()
    // The session account is preferred. The binding account is used only when the session's is
    // blank.
    val accountId = session.accountId.trim().takeIf { it.isNotEmpty() } ?: binding.accountId.trim()
    // With no account to attach it to, the snapshot stays unchanged.
    if (accountId.isEmpty()) return this
    return copy(pelvaniaCredit = HomePelvaniaCreditSnapshot.unavailable(accountId, snapshotAt))
}

/**
 * Clears every relationship-derived field so nothing relationship-specific remains displayable.
 */
internal fun AppMirrorSnapshot.withoutRelationshipAuthority(): AppMirrorSnapshot {
    return copy(
        hasActiveRelationship = false,
        relationshipDisplayName = null,
        relationshipSubtitle = null,
        relationshipRole = null,
        relationshipStatus = null,
        relationshipUpdatedAt = null,
        primaryActionKey = null,
        primaryActionLabel = null,
        primaryActionDescription = null,
        triageAggregateStatus = null,
        triageAggregateHoldReason = null,
        triageSuggestions = null,
        effectiveContact = null,
        emotionFlowStatus = null,
        emotionFlowHoldReason = null,
        relationshipRecommendation = null,
        specialDays = null,
        relationshipFeed = null,
    )
}

internal fun unsupported(methodName: String): Nothing {
    throw UnsupportedOperationException("HomeRepository missing dependency for $methodName")
}
