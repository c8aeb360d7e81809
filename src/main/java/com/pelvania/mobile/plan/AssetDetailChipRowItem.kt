/*
 * Lays out a row of metadata chips for an asset, choosing each value from the loaded detail first
 * and then from the saved asset card, field by field.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelvania.mobile.app.ListenBondSpacing

internal class AssetDetailChipRowItem(
    private val detail: PelvaniaContractCardDetail?,
    private val fallbackAsset: PelvaniaContractAssetCard?,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rarity comes from detail, then the fallback asset; with neither, no rarity chip
            // appears.
            val rarity = detail?.rarity ?: fallbackAsset?.rarity
            if (rarity != null) (ContractMetadataChip("稀有度：${rarity.displayName()}"))
            // A blank detail theme is not null, so it does not fall through to the fallback
            // asset's theme; it is trimmed to empty and hides the chip, while " Sea " shows as
            // "Sea".
            val theme = (detail?.theme ?: fallbackAsset?.theme)?.trim()?.takeIf { it.isNotEmpty() }
            if (theme != null) (ContractMetadataChip("主题：$theme"))
        }
    }
}
