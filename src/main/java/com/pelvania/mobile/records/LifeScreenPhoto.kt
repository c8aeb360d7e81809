/*
 * Plain value record for one photo, tied to a day and a space; the nullable fields default to
 * null, so callers may omit them.
 */
package com.pelvania.mobile.records

data class LifeScreenPhoto(
    val id: String,
    val dayId: String,
    val spaceId: String,
    val capsuleDate: String,
    val ownerAccountId: String,
    val ownerEndpointId: String? = null,
    val promptType: String,
    val uploadSource: String,
    val mediaKey: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null,
    val signedUrl: String? = null,
    val expiresAt: String? = null
)
