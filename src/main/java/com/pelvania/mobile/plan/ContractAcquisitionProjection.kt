/*
 * Holds one acquired card design together with details of the task it came from.
 */
package com.pelvania.mobile.plan

/**
 * Only themeId may be null, and every timestamp is kept as a String.
 */
data class ContractAcquisitionProjection(
    val acquisitionId: String,
    val cardDesignId: String,
    val rarity: String,
    val themeId: String?,
    val cardTitle: String,
    val imageUrl: String,
    val sourceTaskTitle: String,
    val sourceTaskKind: String,
    val sourceTaskCreatedAt: String,
    val sourceTaskCompletedAt: String,
    val acquiredAt: String,
)
