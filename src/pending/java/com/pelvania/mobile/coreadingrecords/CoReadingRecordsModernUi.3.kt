package com.pelvania.mobile.coreadingrecords

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondTimedAnimationSpec
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile

// Tab strip of the co-reading records screen: lays out the tabs and draws an animated
// indicator under the selected tab, sized to the width of its label text.
@Composable
private fun CoReadingModernTabStrip(
    tabs: List<CoReadingRecordsTabModel>,
    selectedTab: CoReadingRecordsTab,
    onSelectTab: (CoReadingRecordsTab) -> Unit,
) {
    val colors = rememberListenBondColors()
    val motionProfile = rememberListenBondMotionProfile()
    val density = LocalDensity.current
    // Bounds are keyed by tab and kept across recompositions. Entries for tabs that are no longer
    // shown stay in the maps.
    val tabWrapperBounds = remember { mutableStateMapOf<CoReadingRecordsTab, CoReadingModernTabWrapperBounds>() }
    val tabIndicatorWidths = remember { mutableStateMapOf<CoReadingRecordsTab, Int>() }
    val tabScrollState = rememberScrollState()
    // The indicator is centred under the selected tab and is as wide as its label text. Until the
    // text has been measured, it spans the whole tab wrapper. Example: a wrapper at 100px that is
    // 120px wide, with an 80px label, gives left 120 and width 80. The clamp stops the indicator
    // from starting left of the wrapper when the text is wider than the wrapper.
    val selectedIndicatorBounds = tabWrapperBounds[selectedTab]?.let { selectedBounds ->
        val selectedIndicatorWidth = tabIndicatorWidths[selectedTab]?.toFloat()
            ?: selectedBounds.widthPx
        CoReadingModernTabIndicatorBounds(
            leftPx = selectedBounds.leftPx + ((selectedBounds.widthPx - selectedIndicatorWidth) / 2f)
                .coerceAtLeast(0f),
            widthPx = selectedIndicatorWidth,
        )
    }
    // Until the selected tab has been positioned, the target is 0. The first measured position is
    // therefore reached by animating from the start edge.
    val indicatorLeft = animateFloatAsState(
        targetValue = selectedIndicatorBounds?.leftPx ?: 0f,
        animationSpec = listenBondTimedAnimationSpec(motionProfile, motionProfile.pageDurationMs),
        label = "co-reading-tab-indicator-left",
    )
    // A target width of 0 keeps the indicator hidden until the drawing check below finds a real
    // width.
    val indicatorWidth = animateFloatAsState(
        targetValue = selectedIndicatorBounds?.widthPx ?: 0f,
        animationSpec = listenBondTimedAnimationSpec(motionProfile, motionProfile.pageDurationMs),
        label = "co-reading-tab-indicator-width",
    )
    // Corner radius is half the height, so both ends of the indicator are fully rounded.
    val indicatorHeightPx = with(density) { ListenBondSpacing.xxs.toPx() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(tabScrollState)
            .drawBehind {
                // Drawing is skipped while the width is 0, so nothing appears before any tab has
                // been measured.
                if (indicatorWidth.value > 0f) {
                    drawRoundRect(
                        color = colors.accentHighlight,
                        topLeft = Offset(indicatorLeft.value, size.height - indicatorHeightPx),
                        size = Size(indicatorWidth.value, indicatorHeightPx),
                        cornerRadius = CornerRadius(indicatorHeightPx / 2f),
                    )
                }
            },
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        tabs.forEach { tab ->
            Box(
                modifier = Modifier
                    .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                    .onGloballyPositioned { coordinates ->
                        tabWrapperBounds[tab.tab] = CoReadingModernTabWrapperBounds(
                            leftPx = coordinates.positionInParent().x,
                            widthPx = coordinates.size.width.toFloat(),
                        )
                    }
                    .listenBondPressable(
                        onClick = { onSelectTab(tab.tab) },
                        role = Role.Tab,
                        interactionFeedback = ListenBondInteractionFeedback.Subtle,
                        contentDescription = "切换到${tab.label}",
                    )
                    .padding(horizontal = ListenBondSpacing.xs),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = tab.label,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (tab.tab == selectedTab) colors.textPrimary else colors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = { textLayoutResult ->
                        val textWidth = textLayoutResult.size.width
                        if (tabIndicatorWidths[tab.tab] != textWidth) {
                            // The map is written only when the width changes. Writing it on every
                            // text layout would trigger recomposition again and again.
                            tabIndicatorWidths[tab.tab] = textWidth
                        }
                    },
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        // The label reports its own selected state because semantics are not
                        // merged into the pressable wrapper.
                        selected = tab.tab == selectedTab
                        contentDescription = tab.label
                        stateDescription = if (tab.tab == selectedTab) "已选中" else "未选中"
                    },
                )
            }
        }
    }
}
