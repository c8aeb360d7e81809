/*
 * Holds one task template's data: the required id, title, plan kind and participant mode, plus
 * optional display, challenge, ordering and invitation details that default to null.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractTaskTemplate(
    val id: String,
    val title: String,
    val planKind: PelvaniaContractPlanKind,
    val participantMode: PelvaniaContractParticipantMode,
    val iconUrl: String? = null,
    val challengeTemplateId: String? = null,
    val familyId: String? = null,
    val difficulty: Int? = null,
    val availability: String? = null,
    val operationLabel: String? = null,
    val sortOrder: Int? = null,
    val pendingInvitationId: String? = null,
)
