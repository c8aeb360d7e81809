/*
 * Compose pieces for the pair chat screen: a hint for an empty conversation, a grid of tool tiles
 * and the animated decision wheel. A plain function also picks which image and video messages
 * around the visible list window should be prefetched. The composables take theme colors from
 * rememberListenBondColors and spacing from ListenBondSpacing, and they keep no mutable state.
 * Callers drive the wheel by passing in its progress. The prefetch list is derived only from the
 * display rows and the visible index range.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Centered title and detail shown while the conversation has no messages. */
@Composable
internal fun EmptyConversationHint(
    title: String,
    detail: String,
) {
    val colors = rememberListenBondColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.section, vertical = ListenBondSpacing.majorSection),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
    ) {
        Text(text = title, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(text = detail, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

/** Tool tiles laid out in rows of [columns]; a short last row keeps its cells' width. */
@Composable
internal fun PairToolTileGrid(
    columns: Int,
    tiles: List<PairToolTileModel>,
    modifier: Modifier = Modifier,
    onClick: (PairToolTileModel) -> Unit,
) {
    val colors = rememberListenBondColors()
    // A zero or negative column count is treated as one column, so chunked never gets a size it
    // would reject.
    val perRow = columns.coerceAtLeast(1)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
        // chunked leaves the last row shorter when the tile count is not a multiple of perRow; for
        // example, 5 tiles in 3 columns give rows of 3 and 2.
        tiles.chunked(perRow).forEach { rowTiles ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
                // Each tile takes weight 1, so the cells of a row share its width equally.
                rowTiles.forEach { tile ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 72.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.surfaceSoft)
                            .clickable(role = Role.Button) { onClick(tile) }
                            .padding(ListenBondSpacing.sm),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xxs, Alignment.CenterVertically),
                    ) {
                        Text(text = tile.label, color = colors.textPrimary, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                        // Tiles with a blank detail show only the label, centered vertically.
                        if (tile.detail.isNotBlank()) {
                            Text(
                                text = tile.detail,
                                color = colors.textTertiary,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // A short row is padded with empty weighted spacers so its tiles keep a full row's
                // cell width. In the 5-in-3 example the second row gets one spacer, and its two
                // tiles each stay a third wide.
                repeat(perRow - rowTiles.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** The image and video messages of the visible rows, one row either side included. */
internal fun buildVisibleChatMediaPrefetchTargets(
    displayRows: List<PairChatDisplayRow>,
    firstVisibleIndex: Int,
    lastVisibleIndex: Int,
): List<ChatMediaVisualPrefetchTarget> {
    // An empty list or an inverted visible range yields no targets.
    if (displayRows.isEmpty() || lastVisibleIndex < firstVisibleIndex) return emptyList()
    // The config is read at most once, and only when some target has a signed URL, because the
    // host-header call below is the only place that uses it.
    val runtimeConfig by lazy { com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read() }
    // The window is widened by one row on each side and clamped to the list. In 10 rows, visible
    // 0..4 becomes 0..5 and visible 7..9 becomes 6..9.
    val range = (firstVisibleIndex - 1).coerceAtLeast(0)..(lastVisibleIndex + 1).coerceAtMost(displayRows.lastIndex)
    // The distinctBy at the end keeps the first target for each cache key, so two rows that point
    // at the same media are prefetched once.
    return range.mapNotNull { index ->
        val item = displayRows[index].item
        // The kind is trimmed and lowercased, so "Image" counts too; every other kind is skipped.
        val kind = item.kind.trim().lowercase().takeIf { it == "image" || it == "video" } ?: return@mapNotNull null
        val signedUrl = item.mediaSignedUrl?.trim()?.takeIf(String::isNotEmpty)
        // Items for which chatMediaPreviewCacheKey returns null are skipped.
        val cacheKey = chatMediaPreviewCacheKey(kind, item.localAttachmentPath, signedUrl) ?: return@mapNotNull null
        ChatMediaVisualPrefetchTarget(
            cacheKey = cacheKey,
            kind = kind,
            localAttachmentPath = item.localAttachmentPath,
            signedUrl = signedUrl,
            remoteHostHeader = signedUrl?.let { resolveChatMediaRemoteHostHeader(it, runtimeConfig) },
        )
    }.distinctBy { it.cacheKey }
}

/**
 * The decision wheel: one sector a participant, turned by [progress] of [targetAngleDegrees];
 * the selected sector lights up once the spin ends. A marble circles the hub while it turns.
 */
@Composable
internal fun DecisionWheelAnimatedStage(
    participants: List<DecisionWheelParticipantUi>,
    selectedIndex: Int?,
    targetAngleDegrees: Float,
    progress: Float,
    wheelOuterSize: Dp,
    wheelSize: Dp,
    orbitRadius: Dp,
    marbleSize: Dp,
    avatarSize: Dp,
    pillMaxWidth: Dp,
    sectorLabelMaxWidth: Dp,
    centerLabelColor: Color,
    sectorLabelStyle: TextStyle,
) {
    val colors = rememberListenBondColors()
    // An empty participant list still draws one full-circle sector, so the sweep never divides by
    // zero; no labels are drawn in that case.
    val count = participants.size.coerceAtLeast(1)
    // The sweep is the angle of each sector; for example, 4 participants get 90° each.
    val sweep = 360f / count
    // Rotation grows in step with the clamped progress. A target of 1305° at progress 0.5 turns
    // the wheel 652.5°.
    val rotation = targetAngleDegrees * progress.coerceIn(0f, 1f)
    // settled checks the raw progress, so a value above 1 also counts as finished, while the
    // rotation stays capped at the target.
    val settled = progress >= 1f
    // The sector colors repeat every four sectors, so the fifth sector reuses the first color.
    val sectorColors = listOf(colors.accentSoft, colors.surfaceSoft, colors.brandSoft, colors.surfaceCard)
    Box(modifier = Modifier.size(wheelOuterSize), contentAlignment = Alignment.Center) {
        Box(modifier = Modifier.size(wheelSize).rotate(rotation), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(wheelSize)) {
                // Sector i starts at -90°, which is 12 o'clock in Compose's clockwise angles, plus
                // i sweeps. The accent is used only once the wheel has settled, and only on the
                // selected index.
                repeat(count) { index ->
                    val highlighted = settled && index == selectedIndex
                    drawArc(
                        color = if (highlighted) colors.accent else sectorColors[index % sectorColors.size],
                        startAngle = -90f + index * sweep,
                        sweepAngle = sweep,
                        useCenter = true,
                    )
                }
                drawCircle(color = colors.outline, style = Stroke(width = ListenBondStroke.hairline.toPx()))
            }
            participants.forEachIndexed { index, participant ->
                val angle = Math.toRadians((-90f + (index + 0.5f) * sweep).toDouble())
                val radius = wheelSize / 3
                Text(
                    text = participant.label,
                    style = sectorLabelStyle,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .widthIn(max = sectorLabelMaxWidth)
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints)
                            // The layout reports the label's own size but places the label shifted
                            // by the polar offset, so the centered label moves out along its
                            // sector.
                            layout(placeable.width, placeable.height) {
                                placeable.place(
                                    (radius.toPx() * cos(angle)).roundToInt(),
                                    (radius.toPx() * sin(angle)).roundToInt(),
                                )
                            }
                        },
                )
            }
        }
        // The marble shows only while the wheel spins. It sits outside the rotating Box and orbits
        // the center at three times the wheel's angle, on its own radius.
        if (!settled) {
            val marbleAngle = Math.toRadians((rotation * 3f).toDouble())
            Box(
                modifier = Modifier
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        layout(placeable.width, placeable.height) {
                            placeable.place(
                                (orbitRadius.toPx() * cos(marbleAngle)).roundToInt(),
                                (orbitRadius.toPx() * sin(marbleAngle)).roundToInt(),
                            )
                        }
                    }
                    .size(marbleSize)
                    .clip(CircleShape)
                    .background(colors.accentHighlight),
            )
        }
        // getOrNull turns an out-of-range selectedIndex into null, so the pill then shows the
        // ellipsis and nothing is thrown.
        val selected = selectedIndex?.let(participants::getOrNull)
        Box(
            modifier = Modifier
                .widthIn(min = avatarSize, max = pillMaxWidth)
                .clip(CircleShape)
                .background(colors.backgroundBottom.copy(alpha = 0.72f))
                .border(ListenBondStroke.hairline, colors.glassBorder, CircleShape)
                .padding(horizontal = ListenBondSpacing.sm, vertical = ListenBondSpacing.xs),
            contentAlignment = Alignment.Center,
        ) {
            // The winner's label appears only after settling; during the spin, or when there is no
            // valid winner, the pill shows "…".
            Text(
                text = if (settled && selected != null) selected.label else "…",
                color = centerLabelColor,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
