/*
 * Builds the world-feed screen pieces in Compose: the cover header, the filter toggle and chip
 * block, day sections of timeline cards, a minimal text-post layout, and small like and meta
 * badges. Plain predicate functions decide which layout and which inline extras an entry gets.
 * shouldUseMinimalTextPost picks the minimal layout, the inline helpers return null or empty for
 * manual and co-reading sources, and feedPlayableMedia keeps only media with a usable URL. The
 * composables hold no selection, expansion or like state of their own. They read it from
 * parameters and report taps through lambdas, so the caller owns every state change.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondBackButton
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondMediaScrim
import com.pelvania.mobile.app.listenBondOnMediaControlBorder
import com.pelvania.mobile.app.listenBondOnMediaControlSurface
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.chat.ChatVoicePlaybackController

// Cover panel at the top of the feed: its background image (local file first, then remote),
// the dim scrim, and the back and compose buttons. Tapping the panel picks a new cover.
@Composable
internal fun HeaderCoverPanel(
    modifier: Modifier = Modifier,
    coverImageUrl: String,
    coverImageLocalPath: String,
    personalMode: Boolean,
    onBack: () -> Unit,
    onOpenComposer: () -> Unit,
    onPickCoverImage: () -> Unit
) {
    // colors is only used to pick the scrim colour and its alpha for dark or light theme further
    // down.
    val colors = rememberListenBondColors()
    // Both image holders are read on every recomposition; which one is drawn is decided inside the
    // Box.
    val localCoverImage by rememberLocalHeaderImage(coverImageLocalPath)
    val remoteCoverImage by rememberRemoteHeaderImage(coverImageUrl)
    // The whole panel is the press target for picking a cover, so the empty-state placeholder
    // below needs no click handler of its own.
    Box(modifier = modifier.background(PairWorldPalette.surfaceMuted).listenBondPressable(
        feedback = ListenBondInteractionFeedback.Subtle,
        onClick = onPickCoverImage,
        contentDescription = "更换封面"
    )) {
        // The local file wins over the URL. For example, if the local image is null and the remote
        // image has loaded, the remote one is drawn. If both are null, the placeholder circle is
        // shown instead.
        val bitmap = localCoverImage ?: remoteCoverImage
        if (bitmap != null) {
            // matchParentSize makes the image take whatever size the caller's modifier gives the
            // Box, and Crop fills that box and clips the overflow rather than letterboxing.
            Image(
                bitmap = bitmap,
                contentDescription = if (personalMode) "我的动态封面" else "二人世界封面",
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Placeholder is a 42dp hairline circle with an add icon. The icon's description is
            // null because the pressable panel already announces the action.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(42.dp)
                    .border(ListenBondStroke.hairline, PairWorldPalette.dividerLight, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Rounded.Add,
                    contentDescription = null,
                    tint = PairWorldPalette.inkMuted
                )
            }
        }
        // The scrim is declared after the image so it draws over it, and before the Row so the
        // buttons stay above it. Its alpha is replaced with 0.18 in dark theme or 0.12 in light,
        // whatever alpha listenBondMediaScrim returned.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    listenBondMediaScrim(
                        colors = colors
                    ).copy(alpha = if (colors.isDark) 0.18f else 0.12f)
                )
        )
        // SpaceBetween pins the back button to the start edge and the compose button to the end
        // edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Back and compose controls use the on-media tint because they sit over the cover
            // photo and scrim rather than a plain surface.
            ListenBondBackButton(
                onBack = onBack,
                tint = PairWorldPalette.onMedia
            )
            HeaderChromeButton(
                icon = { PenLineIcon(color = PairWorldPalette.onMedia, size = 16.dp, modifier = Modifier) },
                onClick = onOpenComposer,
            )
        }
    }
}

// Round button that expands or collapses the filter block.
@Composable
internal fun FilterToggleButton(
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // colors feeds only the collapsed-state surface and border; the expanded state uses fixed
    // palette tints.
    val colors = rememberListenBondColors()
    // Expanded state shows a 22 percent tint fill with a solid tint border. Collapsed state uses
    // the on-media control surface and border, so the same 30dp circle reads as on or off.
    Surface(
        modifier = Modifier
            .size(30.dp)
            .listenBondPressable(
                feedback = ListenBondInteractionFeedback.Subtle,
                contentDescription = if (expanded) "收起筛选" else "展开筛选",
                onClick = onClick,
            ),
        shape = CircleShape,
        color = if (expanded) PairWorldPalette.tint.copy(alpha = 0.22f) else listenBondOnMediaControlSurface(colors),
        border = BorderStroke(ListenBondStroke.hairline, if (expanded) PairWorldPalette.tint else listenBondOnMediaControlBorder(colors)),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The icon repeats the pressable's state-dependent description, and its tint flips
            // between tint and onMediaMuted with the same expanded flag.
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
internal fun FilterBlock(
    selectedActors: Set<WorldActorFilter>,
    selectedSources: Set<WorldSourceFilter>,
    partnerActualName: String?,
    partnerDisplayName: String?,
    personalMode: Boolean,
    onActorToggle: (WorldActorFilter) -> Unit,
    onSourceToggle: (WorldSourceFilter) -> Unit,
) {
    // Personal mode offers exactly two actor chips. Otherwise every WorldActorFilter entry is
    // shown in declaration order, so adding an entry adds a chip here.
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
        // A chip is selected when its filter is in selectedActors. The toggle lambda only passes
        // the tapped filter up, so any rule such as clearing others when "all" is picked lives in
        // the caller.
        FilterSection(title = "发出方") {
            actorFilters.forEach { filter ->
                MinimalFilterChip(
                    label = worldActorFilterLabel(filter, partnerActualName, partnerDisplayName),
                    selected = filter in selectedActors,
                    onClick = { onActorToggle(filter) },
                )
            }
        }
        FilterSection(title = "来源") {
            // Source chips come from WorldVisibleSourceFilters rather than every WorldSourceFilter
            // entry, so a filter held in selectedSources but absent from that list has no chip.
            WorldVisibleSourceFilters.forEach { filter ->
                MinimalFilterChip(
                    label = filter.label,
                    selected = filter in selectedSources,
                    onClick = { onSourceToggle(filter) },
                )
            }
        }
    }
}

// Timeline day section: a month and day header beside the entries of that day.
@Composable
internal fun TimelineDaySection(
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
    onToggleExpandedRequested: (String) -> Unit,
    onOpenCoReadingRecord: (String) -> Unit
) {
    // topPadding comes from the caller, so one section, such as the first, can sit at a different
    // distance from what is above it without changing this layout.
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
        // Date column: month label above a larger semibold day label, both centred horizontally
        // and nudged down to line up with the first card.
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
        // weight(1f) gives the entry column all width left after the date column and the xl2 gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
            horizontalAlignment = Alignment.Start
        ) {
            // Each card gets delete, like and expand callbacks already bound to its own entry.id, while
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
                    onToggleExpanded = { onToggleExpandedRequested(entry.id) },
                    onOpenCoReadingRecord = onOpenCoReadingRecord
                )
            }
        }
    }
}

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
internal fun MinimalTextTimelineEntry(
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
    // Layout is a 36dp avatar on the left and a weighted text column on the right holding name,
    // body, meta line, likers and the primary action.
    Column(
        modifier = Modifier.padding(top = ListenBondSpacing.xxs, bottom = ListenBondSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl)) {
            AvatarMonogram(
                name = authorDisplayName,
                avatarUrl = avatarUrl,
                avatarResId = avatarResId,
                size = 36.dp,
                accent = accent,
            )
            // weight(1f) lets the text column take the rest of the row, so long bodies wrap
            // instead of pushing past the edge.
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
                    // The meta line starts with the publish time, formatted from
                    // publishedAtEpochMs by formatFeedMetaTime.
                    Text(
                        text = formatFeedMetaTime(entry.publishedAtEpochMs),
                        style = MaterialTheme.typography.labelSmall,
                        color = PairWorldPalette.inkFaint,
                    )
                    // A null, empty or whitespace-only location is skipped entirely, so no empty
                    // text or extra spacing appears.
                    entry.locationLabel?.takeIf { it.isNotBlank() }?.let { locationLabel ->
                        Text(
                            text = locationLabel,
                            style = MaterialTheme.typography.labelSmall,
                            color = PairWorldPalette.inkFaint,
                        )
                    }
                    // The weighted spacer pushes the like and delete actions to the end of the
                    // meta row, after the time and optional location.
                    Spacer(Modifier.weight(1f))
                    // The heart state reflects only whether ME has liked the entry, not the
                    // partner. interactionsEnabled can disable the toggle without hiding it.
                    LikeToggleAction(
                        liked = entry.isLikedBy(WorldActor.ME),
                        enabled = entry.interactionsEnabled,
                        onClick = onToggleLikeRequested,
                    )
                    // The delete action appears only when shouldShowWorldInlineDeleteAction allows
                    // it. Its label can differ by entry through worldInlineDeleteLabel.
                    if (shouldShowWorldInlineDeleteAction(entry)) {
                        InlineDeleteAction(
                            label = worldInlineDeleteLabel(entry),
                            onDeleteRequested = onDeleteRequested,
                        )
                    }
                }
                LikeAvatarRow(
                    likedBy = entry.likedBy,
                    currentProfileAvatarUrl = currentProfileAvatarUrl,
                    partnerProfileAvatarUrl = partnerProfileAvatarUrl,
                )
                // The primary action is always drawn in this layout. Its label and its target both
                // come from the entry, and onOpenCoReadingRecord is handed through for the
                // co-reading case.
                InlinePrimaryAction(
                    label = worldEntryPrimaryActionLabel(entry),
                    onClick = { openWorldEntryPrimaryAction(entry, onOpenCoReadingRecord) },
                )
            }
        }
    }
}

/**
 * Like badge: an 18dp avatar at the top-start of a 22dp box, with a 10dp heart-coloured dot
 * overlapping its bottom-end corner. The avatar URL and resource come from the liker's actor.
 * Nullable profile URLs are passed straight to resolveWorldEntryAvatarUrl.
 */
@Composable
internal fun LikeAvatarChip(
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
    // This when is an expression with no else branch, so every WorldActor case must be listed
    // here. Each actor gets its own accent for the monogram fallback.
    val accent = when (preview.actor) {
        WorldActor.ME -> PairWorldPalette.tint
        WorldActor.PARTNER -> PairWorldPalette.accent
        WorldActor.AI -> PairWorldPalette.moss
    }
    Box(modifier = Modifier.size(22.dp)) {
        AvatarMonogram(
            name = preview.name,
            avatarUrl = imageUrl,
            avatarResId = imageResId,
            size = 18.dp,
            accent = accent,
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

/**
 * Deletion rights come entirely from canDeleteFromWorld; this wrapper exists so the view code asks
 * one named question.
 */
internal fun shouldShowWorldInlineDeleteAction(entry: WorldEntry): Boolean =
    entry.canDeleteFromWorld()

/**
 * The special label needs all three conditions together: co-reading source, private-to-actor
 * visibility and ME as author. For example, a private co-reading entry by PARTNER still gets the
 * generic label.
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
internal fun inlineDetailBody(entry: WorldEntry): String? {
    // Manual posts and co-reading entries never show an inline detail body, whatever their detail
    // holds.
    if (entry.source == WorldSource.MANUAL_POST || entry.source == WorldSource.CO_READING) return null
    // Both sides are trimmed before comparing. For example, a detail body of " Hi " against an
    // entry body of "Hi" gives null. A blank detail body or a null detail also gives null.
    return entry.detail
        ?.body
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.takeIf { it != entry.body.trim() }
}

/**
 * Manual and co-reading entries get no highlights.
 */
internal fun inlineHighlights(entry: WorldEntry): List<String> {
    // Each highlight is trimmed and blank ones are dropped, keeping order. For example, ["  a ", "
    // "] becomes ["a"]. A null detail or a null highlights list gives an empty list.
    if (entry.source == WorldSource.MANUAL_POST || entry.source == WorldSource.CO_READING) return emptyList()
    return entry.detail?.highlights
        ?.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        .orEmpty()
}

/**
 * Unlike the two helpers above, manual posts keep their meta items; only co-reading entries hide
 * them.
 */
internal fun inlineMetaItems(entry: WorldEntry): List<WorldMetaItem> =
    if (entry.source == WorldSource.CO_READING) emptyList() else entry.meta

/**
 * Any one non-empty part is enough. Each helper is called afresh, so the trimming runs again every
 * time this is checked.
 */
internal fun hasInlineSupplementaryContent(entry: WorldEntry): Boolean =
    inlineDetailBody(entry) != null ||
        inlineHighlights(entry).isNotEmpty() ||
        inlineMetaItems(entry).isNotEmpty()

/**
 * Keeps the original media order and drops items that cannot be shown. An empty result is what
 * lets a manual post qualify for the minimal layout.
 */
internal fun WorldEntry.feedPlayableMedia(): List<WorldMedia> =
    media.filter { it.canRenderInFeed() }

/**
 * This when has no else branch, so a new WorldMediaKind must be handled here before it compiles.
 */
internal fun WorldMedia.canRenderInFeed(): Boolean =
    when (kind) {
        // Images need a non-blank preview URL. A null or blank one drops the image from the feed.
        WorldMediaKind.IMAGE -> !previewUrl().isNullOrBlank()
        // Video and audio need a non-blank playback URL, so an item with a preview but no playback
        // URL is left out.
        WorldMediaKind.VIDEO, WorldMediaKind.AUDIO -> !playbackUrl().isNullOrBlank()
    }

/**
 * Small muted pill holding a source label, with padding set directly in dp rather than spacing
 * tokens.
 */
@Composable
internal fun SourceBadge(label: String) {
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
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
internal fun MetaRow(items: List<WorldMetaItem>) {
    // FlowRow wraps meta chips onto new lines when they run out of width, with the same md gap
    // horizontally and vertically.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)
    ) {
        // Each meta item gets its own pill surface. An empty list renders a FlowRow with no
        // children.
        items.forEach { item ->
            Surface(shape = ListenBondShapes.full, color = PairWorldPalette.surfaceMuted) {
                MetaRowItem(item = item)
            }
        }
    }
}

@Composable
private fun MetaRowItem(item: WorldMetaItem) {
    // The text comes from worldMetaItemLabel, so a blank label shows the value alone without a
    // leading separator.
    Text(
        text = worldMetaItemLabel(item),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = PairWorldPalette.inkMuted,
        style = MaterialTheme.typography.labelSmall
    )
}

// One meta fact as "label：value"; a blank label shows the value alone.
private fun worldMetaItemLabel(item: WorldMetaItem): String =
    if (item.label.isBlank()) item.value else "${item.label}：${item.value}"

// The header's new-post glyph: a pen in the given colour and size.
@Composable
private fun PenLineIcon(color: Color, size: Dp, modifier: Modifier) {
    // Unlike the decorative add icon on the cover placeholder, the pen icon carries its own
    // description because the header button gives no text label.
    Icon(Icons.Rounded.Edit, contentDescription = "新建动态", tint = color, modifier = modifier.size(size))
}
