package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

/** Domain colors for ordinary-to-memorable contract rarity. */
object ListenBondContractRarityPalette {
    /**
     * Ordered from the lowest rarity (ordinary) to the highest (memorable).
     */
    val ordinary = Color(0xFF3678C8)
    val rare = Color(0xFF8250B8)
    val collectible = Color(0xFFC58A20)
    val memorable = Color(0xFFD04444)
}
