/*
 * Holds one contract task as an immutable value: its kind, participant mode, status, participants,
 * progress counts and a set of optional labels and identifiers, with no behaviour of its own.
 */
package com.pelvania.mobile.plan

/**
 * Only id, title, planKind, participantMode and status must be given. Every other property has a
 * default: an empty list, zero, false, true for occupiesSlot, or null. Times and dates are kept as
 * plain strings and are never parsed.
 */
data class PelvaniaContractTask(
    val id: String,
    val title: String,
    val planKind: PelvaniaContractPlanKind,
    val participantMode: PelvaniaContractParticipantMode,
    val status: PelvaniaContractTaskStatus,
    val participants: List<PelvaniaContractParticipant> = emptyList(),
    val completedUnits: Int = 0,
    val totalUnits: Int? = null,
    val backgroundImageUrl: String? = null,
    val sourceTaskId: String? = null,
    val createdAtLabel: String? = null,
    val completedAtLabel: String? = null,
    val isCreatedByCurrentUser: Boolean = false,
    val inviteExpiresAtLabel: String? = null,
    val difficulty: Int? = null,
    val executionStartsAt: String? = null,
    val deadlineAt: String? = null,
    val occupiesSlot: Boolean = true,
    val rewardClaimId: String? = null,
    val actorAction: String? = null,
    val relationshipId: String? = null,
    val actorRole: String? = null,
    val terminationRequestId: String? = null,
    val terminationActorAction: String? = null,
    val displayKind: String? = null
)
