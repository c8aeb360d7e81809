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

// This file shows part of the top-level functions of WorldFeedScreen.kt: a minimal
// timeline entry with its avatar, name, body, meta line, like and delete actions.
// Members used here and declared elsewhere in the file:
// private fun LikeToggleAction(liked: Boolean, enabled: Boolean, onToggle: () -> Unit)
// private fun LikeAvatarRow(likers: List<WorldLikePreview>, currentAvatarUrl: String, partnerAvatarUrl: String)
// fun shouldShowWorldInlineDeleteAction(entry: WorldEntry): Boolean
// fun worldInlineDeleteLabel(entry: WorldEntry): String
// private fun InlinePrimaryAction(label: String, onClick: () -> Unit)
// fun worldEntryPrimaryActionLabel(entry: WorldEntry): String
// private fun openWorldEntryPrimaryAction(entry: WorldEntry, onOpenCoReadingRecord: (String) -> Unit)
// private fun InlineDeleteAction(label: String, onClick: () -> Unit)
// private fun AvatarMonogram(displayName: String, avatarUrl: String, avatarResId: Int?, size: Dp, accent: Color, highlighted: Boolean = false, modifier: Modifier = Modifier)
// private fun formatFeedMetaTime(epochMs: Long): String

@Composable
private fun MinimalTextTimelineEntry(
    entry: WorldEntry,
    authorDisplayName: String,
    avatarUrl: String,
    avatarResId: Int?,
    accent: Color,
    onDeleteRequested: () -> Unit,
    currentProfileAvatarUrl: String,
    partnerProfileAvatarUrl: String,
    onToggleLikeRequested: () -> Unit,
    onOpenCoReadingRecord: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(top = ListenBondSpacing.xxs, bottom = ListenBondSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl)) {
            // The same authorDisplayName feeds the avatar and the name text below, so both always
            // show the same author.
            AvatarMonogram(
                displayName = authorDisplayName,
                avatarUrl = avatarUrl,
                avatarResId = avatarResId,
                size = 36.dp,
                accent = accent,
            )
            // weight(1f) gives this column all width left after the 36.dp avatar and the xl gap,
            // so long bodies wrap instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                Text(
                    text = authorDisplayName,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = PairWorldPalette.ink,
                )
                Text(
                    text = entry.body,
                    style = MaterialTheme.typography.bodyLarge,
                    color = PairWorldPalette.ink,
                    lineHeight = MaterialTheme.typography.bodyLarge.lineHeight,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = formatFeedMetaTime(entry.publishedAtEpochMs),
                        style = MaterialTheme.typography.labelSmall,
                        color = PairWorldPalette.inkFaint,
                    )
                    // A null or blank label emits nothing, so spacedBy adds no empty gap after the
                    // time.
                    entry.locationLabel?.takeIf { it.isNotBlank() }?.let { locationLabel ->
                        Text(
                            text = locationLabel,
                            style = MaterialTheme.typography.labelSmall,
                            color = PairWorldPalette.inkFaint,
                        )
                    }
                    // Takes all width left in the full-width row, so the like and delete actions
                    // always sit at the right end whatever the time and location text lengths.
                    Spacer(Modifier.weight(1f))
                    // Liked state reflects only WorldActor.ME, not the partner. The toggle stays
                    // in the layout when interactions are off and only its enabled flag changes.
                    LikeToggleAction(
                        liked = isLikedBy(entry, WorldActor.ME),
                        enabled = entry.interactionsEnabled,
                        onToggle = onToggleLikeRequested,
                    )
                    // The delete slot is omitted entirely, not disabled, when the entry does not
                    // qualify.
                    if (shouldShowWorldInlineDeleteAction(entry)) {
                        InlineDeleteAction(
                            label = worldInlineDeleteLabel(entry),
                            onClick = onDeleteRequested,
                        )
                    }
                }
                LikeAvatarRow(
                    likers = entry.likedBy,
                    currentAvatarUrl = currentProfileAvatarUrl,
                    partnerAvatarUrl = partnerProfileAvatarUrl,
                )
                // The lambda captures this composition's entry, so a click resolves the action for
                // the entry as last rendered.
                InlinePrimaryAction(
                    label = worldEntryPrimaryActionLabel(entry),
                    onClick = { openWorldEntryPrimaryAction(entry, onOpenCoReadingRecord) },
                )
            }
        }
    }
}
