/*
 * Renders an asset's title and story in a column, choosing each from the loaded detail, a live
 * copy held in shared state, or the given defaults. The caller passes in resolvedCopy and
 * copyLoadFinished as MutableState, and reading them here makes this item recompose when a copy
 * load updates them.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing

internal class AssetDetailTextColumnItem(
    private val detail: PelvaniaContractCardDetail?,
    private val title: String,
    private val useBundledCopyFallback: Boolean,
    private val localFace: PelvaniaContractAssetCardFace?,
    private val story: String,
    private val colors: ListenBondColors,
    private val resolvedCopy: MutableState<PelvaniaContractAssetCardCopy?>,
    private val copyLoadFinished: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
            // When detail is present, the given title always wins and resolvedCopy is ignored.
            val titleText = if (detail != null) {
                title
            } else {
                // A live title that is empty or only whitespace counts as absent.
                val liveTitle = resolvedCopy.value?.title?.trim()?.takeIf { it.isNotEmpty() }
                when {
                    liveTitle != null -> liveTitle
                    // With bundled-copy fallback on, a local face present and loading unfinished,
                    // the placeholder "reading card face copy…" replaces the default. Once
                    // copyLoadFinished is true and no usable copy exists, the title is shown.
                    useBundledCopyFallback && localFace != null && !copyLoadFinished.value ->
                        "正在读取卡面文案…"

                    else -> title
                }
            }
            Text(
                text = titleText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            val bodyText = if (detail != null) {
                story
            } else {
                // The body follows the same order as the title: with detail null, a live body of "
                // " and loading unfinished, the placeholder appears; after loading finishes, story
                // appears.
                val liveBody = resolvedCopy.value?.body?.trim()?.takeIf { it.isNotEmpty() }
                when {
                    liveBody != null -> liveBody
                    useBundledCopyFallback && localFace != null && !copyLoadFinished.value ->
                        "正在读取卡面文案…"

                    else -> story
                }
            }
            Text(
                text = bodyText,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.textSecondary,
            )
        }
    }
}
