/*
 * Holds one stored life-capsule record as immutable values. Statuses, visibility and timestamps
 * are plain strings, so nothing here checks their format.
 */
package com.pelvania.mobile.records

data class LifeCapsuleStorageRecord(
    val id: String,
    val spaceId: String,
    val kind: String,
    val title: String,
    val summary: String? = null,
    val content: String? = null,
    val visibility: String,
    val decisionStatus: String,
    val governanceStatus: String,
    val sourceReferenceIds: List<String> = emptyList(),
    val auditRequired: Boolean = false,
    val createdByAccountId: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
