package com.pelvania.mobile.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.chat.ChatVoicePlaybackController

// Rich timeline entry card: author row with badges, title, body, media, inline context, meta row
// and like and primary actions.
@Composable
private fun RichTimelineEntry(
    entry: WorldEntry,
    authorDisplayName: String,
    avatarUrl: String?,
    avatarResId: Int?,
    voicePlaybackController: ChatVoicePlaybackController,
    accent: Color,
    onDeleteRequested: () -> Unit,
    currentProfileAvatarUrl: String?,
    partnerProfileAvatarUrl: String?,
    onToggleLikeRequested: () -> Unit,
    onOpenCoReadingRecord: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(top = ListenBondSpacing.xxs, bottom = ListenBondSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl), verticalAlignment = Alignment.Top) {
            AvatarMonogram(
                initials = authorDisplayName,
                localPath = avatarUrl,
                assetResId = avatarResId,
                size = 36.dp,
                accent = accent,
            )
            // Weight lets this column fill whatever width the 36 dp avatar and row spacing leave.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = authorDisplayName,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = PairWorldPalette.ink,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
                        // A null label means no badge; the delete action can still appear on its
                        // own.
                        sourceBadgeLabel(entry)?.let { label ->
                            SourceBadge(label = label)
                        }
                        if (shouldShowWorldInlineDeleteAction(entry)) {
                            InlineDeleteAction(label = worldInlineDeleteLabel(entry), onClick = onDeleteRequested)
                        }
                    }
                }
                // A blank title is dropped rather than drawn as an empty line, which keeps the gap
                // above the body even.
                if (entry.title.isNotBlank()) {
                    Text(
                        text = entry.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = PairWorldPalette.ink,
                    )
                }
                Text(
                    text = entry.body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = PairWorldPalette.ink,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight,
                )
                val media = feedPlayableMedia(entry)
                // An entry with no playable media gets no grid at all, so no empty space is left.
                if (media.isNotEmpty()) MediaGrid(media = media, voicePlaybackController = voicePlaybackController)
                if (hasInlineSupplementaryContent(entry)) {
                    InlineEntryContext(entry = entry, onOpenCoReadingRecord = onOpenCoReadingRecord)
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                ) {
                    Text(
                        text = formatFeedMetaTime(entry.publishedAtEpochMs),
                        style = MaterialTheme.typography.labelSmall,
                        color = PairWorldPalette.inkFaint,
                    )
                    // A null or blank location is skipped, so no empty label takes a spacing slot.
                    entry.locationLabel?.takeIf { it.isNotBlank() }?.let { label ->
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelSmall,
                            color = PairWorldPalette.inkFaint,
                        )
                    }
                    // Takes up the spare width so the like toggle sits at the far end, after the
                    // time and any location.
                    Spacer(Modifier.weight(1f))
                    // Shows only the current user's like state; the partner's likes appear in the
                    // avatar row below. When interactions are disabled, the toggle is still shown
                    // but cannot be used.
                    LikeToggleAction(
                        liked = isLikedBy(entry, WorldActor.ME),
                        enabled = entry.interactionsEnabled,
                        onToggle = onToggleLikeRequested,
                    )
                }
                LikeAvatarRow(
                    likedBy = entry.likedBy,
                    currentProfileAvatarUrl = currentProfileAvatarUrl,
                    partnerProfileAvatarUrl = partnerProfileAvatarUrl,
                )
                // Inverse of the check above: an entry shows either its inline context or this
                // primary action, never both.
                if (!hasInlineSupplementaryContent(entry)) {
                    InlinePrimaryAction(label = worldEntryPrimaryActionLabel(entry)) {
                        openWorldEntryPrimaryAction(entry, onOpenCoReadingRecord)
                    }
                }
            }
        }
    }
}
