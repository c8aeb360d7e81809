/*
 * Carries one invitation between an initiator and an invitee account as immutable values, compared
 * by value and changed only through copy.
 */
package com.pelvania.mobile.plan

/**
 * Status and timestamps are unchecked strings; message, task and response time default to null.
 */
data class PelvaniaContractDuoInvitation(
    val invitationId: String,
    val templateId: String,
    val challengeTemplateId: String,
    val familyId: String,
    val planKind: PelvaniaContractPlanKind,
    val difficulty: Int,
    val title: String,
    val artworkUrl: String,
    val status: String,
    val actorAction: String,
    val initiatorAccountId: String,
    val inviteeAccountId: String,
    val relationshipId: String,
    val threadId: String,
    val messageId: String? = null,
    val taskId: String? = null,
    val expiresAt: String,
    val createdAt: String,
    val respondedAt: String? = null,
)
