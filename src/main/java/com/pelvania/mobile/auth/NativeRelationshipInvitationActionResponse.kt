/*
 * Wraps the invitation an action returns, plus optional idempotency replay.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipInvitationActionResponse(
  val schemaVersion: String? = null,
  val invitation: NativeRelationshipInvitation,
  val idempotency: NativeIdempotencyReplay? = null,
)
