/*
 * Carries one card design's display data with its rarity, an optional theme and acquisition
 * records that default to empty.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractCardDetail(
    val cardDesignId: String,
    val title: String,
    val story: String,
    val imageUrl: String,
    val rarity: PelvaniaContractRarity,
    val theme: String? = null,
    val acquisitions: List<PelvaniaContractAcquisitionRecord> = emptyList(),
)
