/*
 * Draws a 56dp top bar with a 48dp back-button slot at the start, an optional centered two-segment
 * switcher, and a 48dp trailing slot at the end. The outer Box places the three children by
 * alignment rather than in a Row, so the switcher stays centered whatever the side slots hold. A
 * tap reports the chosen tab through onTabSelected, but the highlight follows only the activeTab
 * value the caller passes in, so the caller must update it.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun SharedMomentsTopChrome(
    activeTab: SharedMomentsChromeTab,
    screenLabel: String = "瞬间",
    showTabs: Boolean = true,
    tabsEnabled: Boolean = true,
    backEnabled: Boolean = true,
    trailingContent: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    onTabSelected: (SharedMomentsChromeTab) -> Unit,
    onBack: () -> Unit,
) {
    // Start and end slots sit over the bar's edges; the 132dp switcher leaves room for both 48dp
    // slots only when the bar is at least 228dp wide.
    Box(
        modifier = modifier.fillMaxWidth().height(56.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.align(Alignment.CenterStart).size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The back button fills its slot; backEnabled is passed through untouched, independent
            // of tabsEnabled.
            ListenBondBackButton(onBack, modifier = Modifier.size(48.dp), enabled = backEnabled)
        }

        // With showTabs false only the switcher is dropped; the side slots keep their positions.
        if (showTabs) {
            SharedMomentsChromeTabs(
                activeTab = activeTab,
                tabsEnabled = tabsEnabled,
                onTabSelected = onTabSelected,
                screenLabel = screenLabel,
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(132.dp)
                    .height(48.dp),
            )
        }

        Box(
            modifier = Modifier.align(Alignment.CenterEnd).size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A null trailingContent still leaves the empty 48dp box.
            trailingContent?.invoke()
        }
    }
}

@Composable
private fun SharedMomentsChromeTabs(
    activeTab: SharedMomentsChromeTab,
    tabsEnabled: Boolean,
    onTabSelected: (SharedMomentsChromeTab) -> Unit,
    screenLabel: String,
    modifier: Modifier = Modifier,
) {
    val colors = listenBondSegmentedColorRoles(MaterialTheme.colorScheme)
    // List order fixes the shapes: index 0 (SAME_SHOT) gets the start shape and index 1 (INSTANT)
    // the end shape. Only the INSTANT label comes from screenLabel.
    val tabs = listOf(
        SharedMomentsChromeTab.SAME_SHOT to "同拍",
        SharedMomentsChromeTab.INSTANT to screenLabel,
    )
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEachIndexed { index, (tab, label) ->
            val selected = activeTab == tab
            // The clickable box spans the full 48dp row height as the touch area, while the
            // visible pill inside is only 34dp tall.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(
                        enabled = tabsEnabled,
                        role = Role.Tab,
                        onClick = { onTabSelected(tab) },
                    )
                    .semantics(mergeDescendants = false) {
                        contentDescription = label
                        this.selected = selected
                        role = Role.Tab
                        // The disabled message wins over selection, so a locked tab announces it
                        // cannot switch rather than whether it is selected.
                        stateDescription = when {
                            !tabsEnabled -> "录制或上传中不可切换"
                            selected -> "已选中"
                            else -> "未选中"
                        }
                        // Marks the node disabled for accessibility, matching clickable(enabled =
                        // tabsEnabled), which already blocks taps.
                        if (!tabsEnabled) disabled()
                    },
                contentAlignment = Alignment.Center,
            ) {
                val shape = if (index == 0) ListenBondShapes.segmentStart else ListenBondShapes.segmentEnd
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(34.dp)
                        .clip(shape)
                        .background(if (selected) colors.selectedContainer else colors.unselectedContainer)
                        .border(
                            width = ListenBondStroke.hairline,
                            color = if (selected) colors.selectedBorder else colors.unselectedBorder,
                            shape = shape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // maxLines = 1 keeps a long screenLabel to one line inside the 66dp segment
                    // instead of growing past the 34dp pill.
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = ListenBondTypeScale.font13,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            lineHeight = ListenBondTypeScale.font16,
                        ),
                        color = if (selected) colors.selectedContent else colors.unselectedContent,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
