/*
 * Describes one card: its face, title and story, optional rarity and theme, and labels for the
 * source task.
 */
package com.pelvania.mobile.plan

/**
 * Only id, cardFaceId, title, story, sourceTaskTitle and sourceTaskKind are required; the rest
 * default to null, false or quantity 1.
 */
data class PelvaniaContractAssetCard(
    val id: String,
    val cardFaceId: String,
    val cardFace: PelvaniaContractCardFace? = null,
    val title: String,
    val story: String,
    val rarity: PelvaniaContractRarity? = null,
    val theme: String? = null,
    val sourceTaskTitle: String,
    val sourceTaskKind: PelvaniaContractPlanKind,
    val sourceTaskCreatedAtLabel: String? = null,
    val completedAtLabel: String? = null,
    val acquiredAtLabel: String? = null,
    val useBundledCopyFallback: Boolean = false,
    val seriesCode: String? = null,
    val quantity: Int = 1
)
