/*
 * Holds one contract task as a flat, immutable record, with value equality and copy supplied by
 * the data class. Timestamps stay unparsed strings, and only its five nullable fields may be
 * absent.
 */
package com.pelvania.mobile.plan

internal data class ContractTaskProjection(
    val taskId: String,
    val templateId: String,
    val challengeTemplateId: String,
    val familyId: String,
    val participantScope: String,
    val taskKind: String,
    val difficulty: Int,
    val title: String,
    val artworkUrl: String,
    val status: String,
    val actorRole: String,
    val initiatorAccountId: String,
    val relationshipId: String?,
    val createdAt: String,
    val activatedAt: String?,
    val executionStartsAt: String?,
    val deadlineAt: String?,
    val occupiesSlot: Boolean,
    val completed: Int,
    val required: Int,
    val displayKind: String,
    val members: List<ContractMemberProjection>,
    val rewardClaimId: String?
)
