/*
 * Bundles a pack's asset cards with its available rarities and a theme map, all empty by default.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractCardPack(
    val assets: List<PelvaniaContractAssetCard> = emptyList(),
    val availableRarities: Set<PelvaniaContractRarity> = emptySet(),
    val availableThemes: Map<String, String> = emptyMap(),
)
