/*
 * Immutable record of one turn in a probe thread, with every timestamp held as a string.
 */
package com.pelvania.mobile.companionprobe

/**
 * As a data class, equals and copy span all seventeen fields, including the nullable ones.
 */
data class CompanionProbeTurn(
    val id: String,
    val probeThreadId: String,
    val parentTurnId: String?,
    val spaceId: String,
    val actorAccountId: String,
    val recipientAccountId: String,
    val turnIndex: Int,
    val status: CompanionProbeTurnStatus,
    val body: String,
    val policyVersion: String,
    val createdAt: String,
    val sentAt: String,
    val openedAt: String?,
    val lastMeaningfulActivityAt: String?,
    val repliedAt: String?,
    val declinedAt: String?,
    val expiredAt: String?,
)
