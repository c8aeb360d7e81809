/*
 * Holds the client's view of what a user keeps after a relationship ends, and answers whether
 * retained features and historical records may still be shown. Checks build on each other:
 * isTransitionActive gates retains, and canPresentHistoricalRecords first matches the read
 * authority's space id, then calls retains. A missing timestamp makes each check return false.
 */
package com.pelvania.mobile.app

import java.time.Instant
import java.time.LocalDate

data class RelationshipRetentionState(
    val accountId: String? = null,
    val relationshipSpaceId: String? = null,
    val endedAt: String? = null,
    val relationshipLifecycleEpoch: String? = null,
    val retentionExpiresAt: String? = null,
    val retainedFeatures: Set<RelationshipRetentionFeature> = emptySet(),
    val phase: RelationshipRetentionPhase = RelationshipRetentionPhase.NORMAL,
    val serverStateHydrated: Boolean = false,
    val submissionInFlight: Boolean = false,
    val errorMessage: String? = null,
    val submissionAction: String? = null,
    val submissionIdempotencyKey: String? = null
) {
    val requiresSelection: Boolean
        get() = phase == RelationshipRetentionPhase.PENDING_SELECTION

    /**
     * Active only in TRANSITION, with at least one retained feature and an expiry strictly after
     * now; an expiry equal to now counts as ended.
     */
    fun isTransitionActive(now: Instant = Instant.now()): Boolean {
        if (phase != RelationshipRetentionPhase.TRANSITION) return false
        if (retainedFeatures.isEmpty()) return false
        val expiresAt = retentionExpiresAt?.let(::parseInstant) ?: return false
        return expiresAt.isAfter(now)
    }

    fun retains(
        feature: RelationshipRetentionFeature,
        contentDate: LocalDate? = null,
        now: Instant = Instant.now()
    ): Boolean {
        if (!isTransitionActive(now) || feature !in retainedFeatures) return false
        // The end instant becomes a calendar date in RELATIONSHIP_RETENTION_ZONE, so content from
        // that whole day passes: ended on 10 March, content of 10 March is kept, 11 March is not.
        val endedDate = endedAt
            ?.let(::parseInstant)
            ?.atZone(RELATIONSHIP_RETENTION_ZONE)
            ?.toLocalDate()
            ?: return false
        // Only content dated on or before the day the relationship ended is retained.
        val effectiveContentDate = contentDate ?: now.atZone(RELATIONSHIP_RETENTION_ZONE).toLocalDate()
        return !effectiveContentDate.isAfter(endedDate)
    }

    fun canPresentHistoricalRecords(
        feature: RelationshipRetentionFeature,
        authority: RelationshipHistoricalReadAuthority?,
        contentDate: LocalDate? = null,
        now: Instant = Instant.now()
    ): Boolean {
        val retainedAuthority = authority ?: return false
        // The read authority must belong to this relationship space.
        val authoritySpaceId = retainedAuthority.relationshipSpaceId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return false
        // Both ids are compared trimmed; a null stored id matches no authority.
        if (authoritySpaceId != relationshipSpaceId?.trim()) return false
        return retains(feature = feature, contentDate = contentDate, now = now)
    }
}
