/*
 * Immutable record of a relationship invitation confirmation, holding the invitation with optional
 * setup, space, members, active-space updates and notification deliveries.
 */
package com.pelvania.mobile.auth

/**
 * Only invitation must be supplied; the list fields default to empty and all other fields to null.
 */
data class NativeRelationshipInvitationConfirmResponse(
    val schemaVersion: String? = null,
    val invitation: NativeRelationshipInvitation,
    val setup: NativeRelationshipBindingSetup? = null,
    val space: NativeAuthSpace? = null,
    val members: List<NativeAuthSpaceMember> = emptyList(),
    val activeSpaceUpdates: List<NativeRelationshipActiveSpaceUpdate> = emptyList(),
    val notificationDeliveries: List<NativeRelationshipNotificationDelivery> = emptyList(),
    val idempotency: NativeIdempotencyReplay? = null,
)
