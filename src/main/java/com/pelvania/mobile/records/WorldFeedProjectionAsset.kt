/*
 * Holds one asset record as an immutable value, with its content kept as raw JSON text and
 * optional per-user state.
 */
package com.pelvania.mobile.records

/**
 * Equality is by all fields; only the nullable fields, revision (0) and immutable (false) have
 * defaults, so every other field, including all timestamps except archivedAt and deletedAt, must
 * be passed.
 */
data class WorldFeedProjectionAsset(
    val id: String,
    val spaceId: String,
    val assetType: String,
    val collectionType: String? = null,
    val visibility: String,
    val ownerAccountId: String? = null,
    val status: String,
    val title: String,
    val coverRef: String? = null,
    val contentRef: String? = null,
    val contentJsonRaw: String,
    val contentSchemaVersion: String? = null,
    val userState: WorldFeedProjectionAssetUserState? = null,
    val revision: Int = 0,
    val immutable: Boolean = false,
    val occurredAt: String,
    val readyAt: String,
    val archivedAt: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null,
)
