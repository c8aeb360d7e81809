/*
 * Records the action and visibility chosen for one source pet, with its owner account.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipPetSourceDisposition(
    val setupId: String,
    val ownerAccountId: String,
    val sourcePetId: String,
    val action: String,
    val visibility: String,
    val updatedAt: String,
    val idempotency: NativeIdempotencyReplay? = null,
)
