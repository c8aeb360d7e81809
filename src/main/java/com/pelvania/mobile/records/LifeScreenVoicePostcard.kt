/*
 * Holds one voice postcard record tied to a day and space, pairing its stored media key with an
 * optional signed URL and that URL's expiry.
 */
package com.pelvania.mobile.records

data class LifeScreenVoicePostcard(
    val id: String,
    val dayId: String,
    val spaceId: String,
    val capsuleDate: String,
    val ownerAccountId: String,
    val ownerEndpointId: String? = null,
    val mediaKey: String,
    val durationMs: Int?,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null,
    val signedUrl: String? = null,
    val expiresAt: String? = null,
)
