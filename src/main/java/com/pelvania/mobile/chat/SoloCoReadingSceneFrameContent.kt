/*
 * Lays out a co-reading scene as a header, a middle content area with an optional processing
 * overlay, and a footer, all capped at 720dp wide. The header and footer report their pixel
 * heights through onSizeChanged into remembered state, and each report recomposes the frame so the
 * room left for the middle is worked out again. From that room, the font scale and the screen
 * height, it picks one of two column layouts: a scrolling column with a height-capped middle, or a
 * full-height column whose middle takes whatever space is left.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

@Composable
internal fun SoloCoReadingSceneFrame(
    modifier: Modifier,
    title: String,
    subtitle: String,
    supportingLabel: String,
    supportingTone: CoReadingStateTone,
    metaChips: List<String>,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
    content: @Composable BoxScope.() -> Unit,
    processingMessage: String?,
) {
    val density = LocalDensity.current
    // Both heights start at 0, so the first pass treats the whole height as free for the middle.
    // They are overwritten once the header and footer are measured, in either layout, so a later
    // pass can switch layout.
    var measuredHeaderHeightPx by remember { mutableIntStateOf(0) }
    var measuredFooterHeightPx by remember { mutableIntStateOf(0) }
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        val maxHeightPx = with(density) { maxHeight.roundToPx() }
        val minMiddleHeightPx = with(density) { 160.dp.roundToPx() }
        // For example, at a density of 1 a screen 800dp tall with a 300dp header and a 250dp
        // footer leaves 250, which is at least 160, so with a font scale under 1.5 the fixed
        // layout is kept. A 400dp header would leave 150 and force scrolling.
        val availableMiddleHeightPx =
            maxHeightPx - measuredHeaderHeightPx - measuredFooterHeightPx
        // Large fonts or a short screen leave too little room for the middle part, so the whole frame scrolls instead.
        val useScrollableLayout =
            density.fontScale >= 1.5f ||
                maxHeight < 640.dp ||
                availableMiddleHeightPx < minMiddleHeightPx
        // Both layouts share this modifier: it fills the width but caps it at 720dp, and the outer
        // box centres the result horizontally.
        val frameModifier = Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth()
        // Only the scrolling layout uses this, since weight cannot apply inside a vertical scroll.
        // It is 55% of the height and never below 160dp, so 600dp gives 330dp and 250dp gives
        // 137.5dp, raised to 160dp.
        val scrollableMiddleMaxHeight = (maxHeight * 0.55f).coerceAtLeast(160.dp)
        if (useScrollableLayout) {
            Column(
                modifier = frameModifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SoloCoReadingHeader(
                    title = title,
                    subtitle = subtitle,
                    supportingLabel = supportingLabel,
                    supportingTone = supportingTone,
                    metaChips = metaChips,
                    onClose = onClose,
                    onRefresh = onRefresh,
                    modifier = Modifier.onSizeChanged { measuredHeaderHeightPx = it.height },
                )
                // Capping the middle keeps the header and footer reachable within one scroll. The
                // content is drawn first and the overlay after it, so the overlay sits on top.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = scrollableMiddleMaxHeight),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                    // A null, empty or blank message shows no overlay; any other message is shown
                    // centred over the content.
                    processingMessage?.takeIf { it.isNotBlank() }?.let { message ->
                        SoloCoReadingProcessingOverlay(
                            message = message,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }
                SoloCoReadingFooter(
                    modifier = Modifier.onSizeChanged { measuredFooterHeightPx = it.height },
                    content = footer,
                )
            }
        } else {
            Column(
                modifier = frameModifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SoloCoReadingHeader(
                    title = title,
                    subtitle = subtitle,
                    supportingLabel = supportingLabel,
                    supportingTone = supportingTone,
                    metaChips = metaChips,
                    onClose = onClose,
                    onRefresh = onRefresh,
                    modifier = Modifier.onSizeChanged { measuredHeaderHeightPx = it.height },
                )
                // weight(1f) gives the middle whatever height the header and footer leave in the
                // full-height column.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                    processingMessage?.takeIf { it.isNotBlank() }?.let { message ->
                        SoloCoReadingProcessingOverlay(
                            message = message,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }
                SoloCoReadingFooter(
                    modifier = Modifier.onSizeChanged { measuredFooterHeightPx = it.height },
                    content = footer,
                )
            }
        }
    }
}
