/*
 * Holds one relationship invitation as immutable data, with equality, hashing and copy generated
 * from its constructor fields.
 */
package com.pelvania.mobile.auth

/**
 * Only id, inviter account, status and the three timestamps must be given; every other field
 * defaults to null when omitted.
 */
data class NativeRelationshipInvitation(
  val id: String,
  val inviterAccountId: String,
  val status: String,
  val mode: String? = null,
  val targetAccountId: String? = null,
  val relationshipType: String? = null,
  val relationshipLabel: String? = null,
  val attemptCount: Int? = null,
  val maxAttempts: Int? = null,
  val issuedAt: String,
  val expiresAt: String,
  val updatedAt: String,
  val inviterEndpointId: String? = null,
  val claimedAt: String? = null,
  val claimedByAccountId: String? = null,
  val claimedByEndpointId: String? = null,
  val confirmedAt: String? = null,
  val decision: String? = null,
  val terminalReason: String? = null,
  val setupId: String? = null,
  val spaceId: String? = null,
)
