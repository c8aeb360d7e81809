package com.pelvania.mobile.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.chat.ChatVoicePlaybackController

// Timeline day section: a month and day header beside the entries of that day.
@Composable
private fun TimelineDaySection(
    section: WorldTimelineSection,
    currentProfileName: String,
    partnerActualName: String,
    partnerDisplayName: String,
    currentProfileAvatarUrl: String,
    partnerProfileAvatarUrl: String,
    voicePlaybackController: ChatVoicePlaybackController,
    topPadding: Dp,
    onDeleteRequested: (String) -> Unit,
    onToggleLikeRequested: (String) -> Unit,
    onOpenCoReadingRecord: (String) -> Unit
) {
    // The caller sets topPadding, so the gap above each section can differ between sections.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = ListenBondSpacing.xl3,
                top = topPadding,
                end = ListenBondSpacing.xl3
            ),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
        verticalAlignment = Alignment.Top
    ) {
        // The extra sm top padding pushes the month and day header below the row's top edge, where
        // the first card starts.
        Column(
            modifier = Modifier.padding(top = ListenBondSpacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = section.monthLabel,
                style = MaterialTheme.typography.labelSmall,
                color = PairWorldPalette.inkFaint
            )
            Text(
                text = section.dayLabel,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = PairWorldPalette.ink
            )
        }
        // weight(1f) gives the entries column all width left after the date column and the xl2
        // gap, so the date column keeps its natural width.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
            horizontalAlignment = Alignment.Start
        ) {
            // Each card gets delete and like callbacks already bound to its own entry.id, while
            // onOpenCoReadingRecord passes through unchanged and the card supplies the id itself.
            // An empty entries list still draws the date header.
            section.entries.forEach { entry ->
                TimelineEntryCard(
                    entry = entry,
                    currentProfileName = currentProfileName,
                    partnerActualName = partnerActualName,
                    partnerDisplayName = partnerDisplayName,
                    currentProfileAvatarUrl = currentProfileAvatarUrl,
                    partnerProfileAvatarUrl = partnerProfileAvatarUrl,
                    voicePlaybackController = voicePlaybackController,
                    onDeleteRequested = { onDeleteRequested(entry.id) },
                    onToggleLikeRequested = { onToggleLikeRequested(entry.id) },
                    onOpenCoReadingRecord = onOpenCoReadingRecord
                )
            }
        }
    }
}
