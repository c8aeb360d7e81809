/*
 * Shows a small secondary-colour notice that details could not be loaded and that the information
 * saved in the card pack is shown instead.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pelvania.mobile.app.ListenBondColors

internal class AssetDetailFallbackNotice(
    private val detail: PelvaniaContractCardDetail?,
    private val fallbackAsset: PelvaniaContractAssetCard?,
    private val colors: ListenBondColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Drawn only when detail is missing but a fallback asset exists; with both null, or with
        // detail present, nothing is drawn.
        if (detail == null && fallbackAsset != null) (
                Text(
                    text = "详情暂时无法加载，以下展示卡包中已保存的信息。",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                )
    }
}
