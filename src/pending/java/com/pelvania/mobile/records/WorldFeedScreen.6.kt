package com.pelvania.mobile.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.chat.ChatVoicePlaybackController

// Shows one world feed entry, as a minimal text post or a rich entry, followed by a divider.
@Composable
private fun TimelineEntryCard(
    entry: WorldEntry,
    currentProfileName: String,
    partnerActualName: String,
    partnerDisplayName: String,
    currentProfileAvatarUrl: String,
    partnerProfileAvatarUrl: String,
    voicePlaybackController: ChatVoicePlaybackController,
    onDeleteRequested: () -> Unit,
    onToggleLikeRequested: () -> Unit,
    onOpenCoReadingRecord: (String) -> Unit,
) {
    // Co-reading entries are presented with the partner's actual name as the display name.
    val presentedEntry = presentWorldEntry(
        entry = entry,
        partnerActualName = partnerActualName,
        partnerDisplayName = if (entry.source == WorldSource.CO_READING) partnerActualName else partnerDisplayName,
    )
    // The layout choice and the header name below are decided from the raw entry, not from
    // presentedEntry.
    val useMinimalTextPost = shouldUseMinimalTextPost(entry)
    // This uses the caller's partnerDisplayName even for co-reading entries, where presentedEntry
    // was built with partnerActualName.
    val displayName = resolveWorldEntryDisplayName(entry, currentProfileName, partnerDisplayName)
    val resolvedAvatarUrl = resolveWorldEntryAvatarUrl(
        actor = entry.author.actor,
        currentProfileAvatarUrl = currentProfileAvatarUrl,
        partnerProfileAvatarUrl = partnerProfileAvatarUrl,
    )
    val resolvedAvatarResId = resolveWorldEntryAvatarResId(entry.author.actor)
    // This `when` has no else branch, so adding a WorldActor value will not compile until it gets
    // a colour here.
    val accentColor = when (entry.author.actor) {
        WorldActor.ME -> PairWorldPalette.tint
        WorldActor.PARTNER -> PairWorldPalette.accent
        WorldActor.AI -> PairWorldPalette.moss
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (useMinimalTextPost) {
            // Both variants get presentedEntry and the same callbacks. Only the rich variant
            // receives voicePlaybackController.
            MinimalTextTimelineEntry(
                entry = presentedEntry,
                displayName = displayName,
                resolvedAvatarUrl = resolvedAvatarUrl,
                resolvedAvatarResId = resolvedAvatarResId,
                accentColor = accentColor,
                onDeleteRequested = onDeleteRequested,
                currentProfileAvatarUrl = currentProfileAvatarUrl,
                partnerProfileAvatarUrl = partnerProfileAvatarUrl,
                onToggleLikeRequested = onToggleLikeRequested,
                onOpenCoReadingRecord = onOpenCoReadingRecord,
            )
        } else {
            RichTimelineEntry(
                entry = presentedEntry,
                displayName = displayName,
                resolvedAvatarUrl = resolvedAvatarUrl,
                resolvedAvatarResId = resolvedAvatarResId,
                voicePlaybackController = voicePlaybackController,
                accentColor = accentColor,
                onDeleteRequested = onDeleteRequested,
                currentProfileAvatarUrl = currentProfileAvatarUrl,
                partnerProfileAvatarUrl = partnerProfileAvatarUrl,
                onToggleLikeRequested = onToggleLikeRequested,
                onOpenCoReadingRecord = onOpenCoReadingRecord,
            )
        }
        // The divider sits outside the if, so every entry, including the last one in the feed, is
        // followed by a divider.
        WorldTimelineDivider()
    }
}
