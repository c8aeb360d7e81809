/*
 * Holds an unpair reply, whose idempotency field is required, never null.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipUnpairResponse(
    val schemaVersion: String,
    val relationshipLifecycleContext: NativeRelationshipLifecycleContext,
    val idempotency: NativeIdempotencyReplay,
)
