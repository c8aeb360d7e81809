package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke

@Composable
private fun LikeAvatarChip(
    preview: WorldLikePreview,
    currentProfileAvatarUrl: String?,
    partnerProfileAvatarUrl: String?
) {
    val imageUrl = resolveWorldEntryAvatarUrl(
        actor = preview.actor,
        currentProfileAvatarUrl = currentProfileAvatarUrl,
        partnerProfileAvatarUrl = partnerProfileAvatarUrl
    )
    val imageResId = resolveWorldEntryAvatarResId(preview.actor)
    val accent = when (preview.actor) {
        WorldActor.ME -> PairWorldPalette.tint
        WorldActor.PARTNER -> PairWorldPalette.accent
        WorldActor.AI -> PairWorldPalette.moss
    }
    // 22dp box, 18dp avatar at top-start, 10dp badge at bottom-end: the badge spans 12–22dp and
    // overlaps the avatar by 6dp.
    Box(modifier = Modifier.size(22.dp)) {
        AvatarMonogram(
            name = preview.name,
            imageUrl = imageUrl,
            imageResId = imageResId,
            size = 18.dp,
            tint = accent,
            modifier = Modifier.align(Alignment.TopStart)
        )
        // Small heart badge in the bottom-end corner of the avatar.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(10.dp),
            shape = CircleShape,
            color = PairWorldPalette.heart,
            border = BorderStroke(ListenBondStroke.hairline, PairWorldPalette.surface)
        ) {}
    }
}

// Plain manual text posts (no title, no playable media) use the minimal layout.
internal fun shouldUseMinimalTextPost(entry: WorldEntry): Boolean =
    entry.author.actor != WorldActor.AI &&
        entry.source == WorldSource.MANUAL_POST &&
        entry.effectiveSourceFilter() == WorldSourceFilter.MANUAL &&
        entry.title.isBlank() &&
        entry.feedPlayableMedia().isEmpty()

internal fun shouldShowWorldInlineDeleteAction(entry: WorldEntry): Boolean =
    entry.canDeleteFromWorld()

/**
 * The longer label applies only to the viewer's own private co-reading work; every other entry
 * gets the plain label.
 */
internal fun worldInlineDeleteLabel(entry: WorldEntry): String =
    if (entry.source == WorldSource.CO_READING &&
        entry.visibility == WorldVisibility.PRIVATE_TO_ACTOR &&
        entry.author.actor == WorldActor.ME
    ) {
        "删除作品"
    } else {
        "删除"
    }

// The detail body is shown inline only when it differs from the entry's own body.
private fun inlineDetailBody(entry: WorldEntry): String? {
    // Manual posts and co-reading entries never show the detail body inline. Otherwise null is
    // returned when the detail is missing, blank after trimming, or equal to the trimmed entry
    // body.
    if (entry.source == WorldSource.MANUAL_POST || entry.source == WorldSource.CO_READING) return null
    return entry.detail
        ?.body
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.takeIf { it != entry.body.trim() }
}

private fun inlineHighlights(entry: WorldEntry): List<String> {
    // Same source exclusion as the detail body. Blank highlights are dropped, and a missing detail
    // gives an empty list.
    if (entry.source == WorldSource.MANUAL_POST || entry.source == WorldSource.CO_READING) return emptyList()
    return entry.detail?.highlights
        ?.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        .orEmpty()
}

/**
 * Only co-reading entries hide meta; manual posts still show theirs.
 */
private fun inlineMetaItems(entry: WorldEntry): List<WorldMetaItem> =
    if (entry.source == WorldSource.CO_READING) emptyList() else entry.meta

/**
 * With the rules above, a co-reading entry always yields false.
 */
private fun hasInlineSupplementaryContent(entry: WorldEntry): Boolean =
    inlineDetailBody(entry) != null ||
        inlineHighlights(entry).isNotEmpty() ||
        inlineMetaItems(entry).isNotEmpty()

/**
 * filter keeps the original media order.
 */
internal fun WorldEntry.feedPlayableMedia(): List<WorldMedia> =
    media.filter { it.canRenderInFeed() }

/**
 * The when has no else branch, so a new media kind must be handled here before it compiles.
 */
internal fun WorldMedia.canRenderInFeed(): Boolean =
    when (kind) {
        // A null or blank URL excludes the item; images need a preview URL, video and audio a
        // playback URL.
        WorldMediaKind.IMAGE -> !previewUrl().isNullOrBlank()
        WorldMediaKind.VIDEO, WorldMediaKind.AUDIO -> !playbackUrl().isNullOrBlank()
    }

@Composable
private fun SourceBadge(label: String) {
    Surface(shape = ListenBondShapes.full, color = PairWorldPalette.surfaceMuted) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = PairWorldPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
private fun MetaRow(items: List<WorldMetaItem>) {
    // The same md spacing applies between chips and between wrapped lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)
    ) {
        items.forEach { item ->
            Surface(shape = ListenBondShapes.full, color = PairWorldPalette.surfaceMuted) {
                MetaRowItem(item = item)
            }
        }
    }
}

@Composable
private fun MetaRowItem(item: WorldMetaItem) {
    Text(
        text = worldMetaItemLabel(item),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = PairWorldPalette.inkSoft,
        style = MaterialTheme.typography.labelSmall
    )
}
