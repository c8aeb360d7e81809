/*
 * Pairs an invitation with notification deliveries and optional idempotency replay data.
 */
package com.pelvania.mobile.auth

/**
 * Deliveries default to an empty list when omitted.
 */
data class NativeRelationshipInvitationClaimResponse(
  val schemaVersion: String? = null,
  val invitation: NativeRelationshipInvitation,
  val notificationDeliveries: List<NativeRelationshipNotificationDelivery> = emptyList(),
  val idempotency: NativeIdempotencyReplay? = null,
)
