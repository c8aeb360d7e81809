/*
 * Result of a relationship invitation decision; invitation is required, setup and idempotency
 * default to null, and deliveries default to an empty list.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipInvitationDecisionResponse(
    val schemaVersion: String? = null,
    val invitation: NativeRelationshipInvitation,
    val setup: NativeRelationshipBindingSetup? = null,
    val notificationDeliveries: List<NativeRelationshipNotificationDelivery> = emptyList(),
    val idempotency: NativeIdempotencyReplay? = null,
)
