/*
 * Draws an asset's card face image at full width with a fixed 1.586 width-to-height ratio,
 * building a face from the fallback asset's face id when no face is given.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class AssetDetailCardFaceItem(
    private val cardFace: PelvaniaContractCardFace?,
    private val fallbackAsset: PelvaniaContractAssetCard?,
    private val useBundledCopyFallback: Boolean,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A null cardFace is replaced by one built from fallbackAsset's cardFaceId, or the literal
        // id "unknown" when that is missing too; height follows width, so 317.2 wide gives 200
        // tall.
        ContractCardFaceImage(
            cardFace = cardFace ?: PelvaniaContractCardFace(id = fallbackAsset?.cardFaceId ?: "unknown"),
            allowBundledFallback = useBundledCopyFallback,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.586f),
        )
    }
}
