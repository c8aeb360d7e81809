/*
 * Result of creating a relationship invitation; only invitation is required, while code, accepted
 * and idempotency default to null.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipInvitationCreateResponse(
    val schemaVersion: String? = null,
    val invitation: NativeRelationshipInvitation,
    val code: String? = null,
    val accepted: Boolean? = null,
    val idempotency: NativeIdempotencyReplay? = null,
)
