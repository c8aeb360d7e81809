/*
 * Holds one space's capsule work for a single date as an immutable value.
 */
package com.pelvania.mobile.records

/**
 * lockedAt and triggeredByAccountId default to null when not passed.
 */
data class LifeCapsuleDailyWork(
    val id: String,
    val spaceId: String,
    val capsuleDate: String,
    val status: String,
    val renderStatus: String,
    val slotManifest: List<LifeCapsuleDailyWorkSlot>,
    val lockedClipIds: List<String>,
    val triggeredByAccountId: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val lockedAt: String? = null
)
