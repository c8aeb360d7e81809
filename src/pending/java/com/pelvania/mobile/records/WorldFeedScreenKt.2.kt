package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondOnMediaControlBorder
import com.pelvania.mobile.app.listenBondOnMediaControlSurface
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors

// Round button that expands or collapses the filter block.
@Composable
private fun FilterToggleButton(
    expanded: Boolean,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // The expanded state is shown by a 22% alpha tint fill and a tint border. The collapsed state
    // uses the media control surface and border.
    Surface(
        modifier = Modifier
            .size(30.dp)
            .listenBondPressable(
                feedback = ListenBondInteractionFeedback.Subtle,
                contentDescription = if (expanded) "收起筛选" else "展开筛选",
                onClick = onClick,
            ),
        shape = CircleShape,
        color = if (expanded) PairWorldPalette.tint.copy(alpha = 0.22f) else colors.listenBondOnMediaControlSurface(),
        border = BorderStroke(ListenBondStroke.hairline, if (expanded) PairWorldPalette.tint else colors.listenBondOnMediaControlBorder()),
    ) {
        // Fills the 30 dp circle so the icon sits centred.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Rounded.Tune,
                contentDescription = if (expanded) "收起筛选" else "展开筛选",
                tint = if (expanded) PairWorldPalette.tint else PairWorldPalette.onMediaMuted,
            )
        }
    }
}

// Actor and source filter chips; personal mode only offers the "all" and "me" actor filters.
@Composable
private fun FilterBlock(
    selectedActors: Set<WorldActorFilter>,
    selectedSources: Set<WorldSourceFilter>,
    partnerActualName: String?,
    partnerDisplayName: String?,
    personalMode: Boolean,
    onActorToggle: (WorldActorFilter) -> Unit,
    onSourceToggle: (WorldSourceFilter) -> Unit,
) {
    // Personal mode offers only the "all" and "me" chips. Otherwise every WorldActorFilter entry
    // is shown, in the enum's declaration order.
    val actorFilters = if (personalMode) listOf(WorldActorFilter.ALL, WorldActorFilter.ME) else WorldActorFilter.entries
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = ListenBondSpacing.xl3,
                top = ListenBondSpacing.none,
                end = ListenBondSpacing.xl3,
                bottom = ListenBondSpacing.xs,
            ),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both partner names are forwarded, either possibly null, and worldActorFilterLabel
        // decides the label text.
        FilterSection(title = "发出方") {
            // Chip selection is just membership in selectedActors. This block keeps no state; the
            // caller applies each toggle and passes back the new set.
            actorFilters.forEach { filter ->
                MinimalFilterChip(
                    label = worldActorFilterLabel(filter, partnerActualName, partnerDisplayName),
                    selected = filter in selectedActors,
                    onClick = { onActorToggle(filter) },
                )
            }
        }
        FilterSection(title = "来源") {
            // Source chips come from worldVisibleSourceFilters rather than every WorldSourceFilter
            // entry, so a filter held in selectedSources but absent from that list has no chip.
            worldVisibleSourceFilters.forEach { filter ->
                MinimalFilterChip(
                    label = filter.label,
                    selected = filter in selectedSources,
                    onClick = { onSourceToggle(filter) },
                )
            }
        }
    }
}
