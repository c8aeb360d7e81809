/*
 * Holds one contract template as an immutable value record; sortOrder is a plain Int, and
 * pendingInvitationId is its only nullable field.
 */
package com.pelvania.mobile.plan

internal data class ContractTemplateProjection(
    val templateId: String,
    val challengeTemplateId: String,
    val familyId: String,
    val participantScope: String,
    val taskKind: String,
    val difficulty: Int,
    val title: String,
    val iconUrl: String,
    val availability: String,
    val operationLabel: String,
    val sortOrder: Int,
    val pendingInvitationId: String?
)
