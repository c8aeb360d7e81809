/*
 * Holds an activation result with its idempotency replay data; schemaVersion alone is optional,
 * defaulting to null.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipBindingActivationResponse(
    val schemaVersion: String? = null,
    val setupId: String,
    val proposalVersion: Int,
    val newRelationshipSpaceId: String,
    val relationshipPetId: String,
    val activatedAt: String,
    val idempotency: NativeIdempotencyReplay,
)
