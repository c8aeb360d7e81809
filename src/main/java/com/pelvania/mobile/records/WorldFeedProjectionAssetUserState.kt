/*
 * Holds one account's state for one asset in a space as an immutable value.
 */
package com.pelvania.mobile.records

/**
 * Only ids, status, createdAt and updatedAt are required; other fields default to null, or zero
 * for lastSeenRevision, and every field counts toward data-class equality.
 */
data class WorldFeedProjectionAssetUserState(
    val assetUserStateId: String,
    val assetId: String,
    val spaceId: String,
    val accountId: String,
    val status: String,
    val readAt: String? = null,
    val openedAt: String? = null,
    val redDotClearedAt: String? = null,
    val lastSeenRevision: Int = 0,
    val personalTitle: String? = null,
    val personalNote: String? = null,
    val personalCoverRef: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
