/*
 * Renders chat voice-note bubbles in Compose: a clipped, bordered surface whose colors and padding
 * depend on sender, highlight and cluster position, and content that places a duration label
 * beside a bar waveform. The waveform loops only while the note is playing and the motion profile
 * allows decorative glow. Otherwise it draws a fixed phase-zero shape. Pure helpers compute a
 * duration-based bubble width snapped to a 4dp grid and an m:ss label, both rounding partial
 * seconds up.
 */
package com.pelvania.mobile.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondLoopMotion
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondLoopAnimationSpec
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Default minimum width for both the surface and the content row.
 */
internal val ChatVoiceBubbleMinimumWidth = 96.dp

internal val ChatVoiceWaveformHeight = 16.dp

@Composable
internal fun ChatVoiceBubbleSurface(
    mine: Boolean,
    isPelvaniaAgentMessage: Boolean = false,
    clusterPosition: ChatMessageClusterPosition = ChatMessageClusterPosition.SINGLE,
    modifier: Modifier = Modifier,
    maxWidth: Dp? = null,
    minWidth: Dp = ChatVoiceBubbleMinimumWidth,
    highlighted: Boolean = false,
    tailOnRight: Boolean = mine,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shape follows tailOnRight rather than mine, so the tail side can be chosen separately
    // from the sender; the content padding uses the same value so the extra inset lands on the
    // tail side.
    val colors = rememberListenBondColors()
    val shape = bubbleShape(tail = tailOnRight, position = clusterPosition)
    val background = bubbleBackgroundColor(
        mine = mine,
        highlighted = highlighted,
        colors = colors,
        isPelvaniaAgentMessage = isPelvaniaAgentMessage,
    )
    // Border priority: highlight wins over everything, then own messages, then agent messages,
    // then the other-sender border.
    val border = when {
        highlighted -> colors.accentHighlight
        mine -> colors.bubbleMineBorder.copy(alpha = 0.86f)
        isPelvaniaAgentMessage -> colors.accentSecondary.copy(alpha = 0.50f)
        else -> colors.bubbleOtherBorder.copy(alpha = 0.82f)
    }
    // The max width is applied only when maxWidth is given. Clipping comes before the background
    // so nothing paints outside the shape, and padding comes last so the content is inset inside
    // the border.
    Box(
        modifier = modifier
            .then(if (maxWidth != null) Modifier.widthIn(max = maxWidth) else Modifier)
            .defaultMinSize(minWidth = minWidth, minHeight = 36.dp)
            .clip(shape)
            .background(background, shape)
            .border(ListenBondStroke.hairline, border, shape)
            .padding(chatVoiceBubbleContentPadding(tailOnRight, clusterPosition)),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
            content = content,
        )
    }
}

@Composable
internal fun ChatVoiceNoteBubbleContent(
    durationMs: Int?,
    mine: Boolean,
    playing: Boolean,
    modifier: Modifier = Modifier,
    minWidth: Dp = ChatVoiceBubbleMinimumWidth,
    waveformMinWidth: Dp = 54.dp,
    horizontalSpacing: Dp = ListenBondSpacing.lg,
) {
    val colors = rememberListenBondColors()
    // Playing switches both the time and the waveform to the accent color. When not playing, own
    // messages use primary text and others use secondary text.
    val timeColor = when {
        playing -> colors.accent.copy(alpha = 0.94f)
        mine -> colors.textPrimary.copy(alpha = 0.84f)
        else -> colors.textSecondary.copy(alpha = 0.92f)
    }
    val waveformColor = when {
        playing -> colors.accent.copy(alpha = 0.95f)
        mine -> colors.textPrimary.copy(alpha = 0.84f)
        else -> colors.textSecondary.copy(alpha = 0.92f)
    }
    Row(
        modifier = modifier
            .defaultMinSize(minWidth = minWidth)
            .padding(horizontal = ListenBondSpacing.hairline, vertical = ListenBondSpacing.hairline),
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label comes before the waveform for own messages and after it for others.
        if (mine) {
            ChatVoiceDurationLabel(durationMs, timeColor)
        }
        // weight with fill = false lets the waveform take spare row width without being forced to
        // fill it, while never shrinking below waveformMinWidth.
        ChatVoiceWaveformStrip(
            active = playing,
            color = waveformColor,
            modifier = Modifier
                .weight(1f, fill = false)
                .widthIn(min = waveformMinWidth)
                .height(ChatVoiceWaveformHeight),
        )
        if (!mine) {
            ChatVoiceDurationLabel(durationMs, timeColor)
        }
    }
}

@Composable
private fun ChatVoiceDurationLabel(
    durationMs: Int?,
    color: Color,
) {
    Text(
        text = chatVoiceDurationLabel(durationMs),
        color = color,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}

@Composable
internal fun ChatVoiceWaveformStrip(
    active: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    barCount: Int = 14,
) {
    val motionProfile = rememberListenBondMotionProfile()
    val waveformActive = shouldAnimateChatContinuousDecoration(
        active = active,
        decorativeGlowEnabled = motionProfile.decorativeGlowEnabled,
    )
    // When not animating, phase stays 0, so the bars freeze at their angle-zero heights.
    val phase = if (waveformActive) {
        rememberInfiniteTransition(label = "voiceWaveformTransition").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = listenBondLoopAnimationSpec(
                    profile = motionProfile,
                    motion = ListenBondLoopMotion.VOICE_WAVEFORM,
                ),
                repeatMode = RepeatMode.Restart,
            ),
            label = "voiceWaveformPhase",
        ).value
    } else {
        0f
    }
    Canvas(modifier = modifier) {
        // At least 5 bars are drawn, which keeps count - 1 at 4 or more for the stride and
        // envelope divisions.
        val count = barCount.coerceAtLeast(5)
        // The gaps together take 52% of the width. For example, with width 100 and 14 bars,
        // strideX = 52 / 13 = 4 and barWidth = (100 - 52) / 14 ≈ 3.43. The last bar then starts at
        // 13 × 7.43 ≈ 96.6 and ends at 100.
        val strideX = size.width * 0.52f / (count - 1).coerceAtLeast(1)
        val barWidth = (size.width - strideX * (count - 1)) / count
        val twoPi = 2f * PI.toFloat()
        val angle = phase * twoPi
        // Bars are taller towards the middle and oscillate with the animation phase.
        repeat(count) { index ->
            val fraction = index.toFloat()
            // The active branch spans 0..1 with a per-bar offset, so the wave travels across the
            // bars. The other branch spans only 0..0.36, and its angle is always 0 because phase
            // animates only when active.
            val oscillation = if (active) {
                (sin(1.45f * angle + fraction * 0.68f) + 1f) * 0.5f
            } else {
                (sin(fraction * 0.55f + 0.45f * angle) + 1f) * 0.18f
            }
            // The envelope is 1 at the middle bar and falls to 0.25 at the first and last bars.
            val envelope = 1f - abs(fraction / (count - 1).toFloat() - 0.5f) * 1.5f
            // For example, the middle bar while active with oscillation 1 gives 0.28 + 0.22 + 0.40
            // = 0.90. An end bar with oscillation 0 gives 0.28 + 0.055 = 0.335. The clamp keeps
            // every bar between 20% and 94% of the height.
            val heightFactor = (
                0.28f + 0.22f * envelope +
                    (if (active) 0.40f else 0.12f) * oscillation
            ).coerceIn(0.20f, 0.94f)
            val barHeight = size.height * heightFactor
            val left = fraction * (barWidth + strideX)
            // Each bar is centred vertically, and a corner radius of half the bar width gives it
            // rounded pill ends.
            drawRoundRect(
                color = color.copy(alpha = if (active) 0.98f else 0.82f),
                topLeft = Offset(left, (size.height - barHeight) / 2f),
                size = Size(width = barWidth, height = barHeight),
                cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f),
            )
        }
    }
}

internal fun voiceBubbleWidth(durationMs: Int?): Dp {
    // Milliseconds round up to whole seconds, and null or negative input becomes 0.
    val seconds = ((durationMs ?: 0).coerceAtLeast(0) + 999) / 1000
    // Grows by 3dp per second (1..45 s) above the minimum, snapped to a 4dp grid.
    val bucketed = ((45.coerceAtMost(seconds.coerceAtLeast(1)) * 3f + ChatVoiceBubbleMinimumWidth.value) / 4f).roundToInt() * 4f
    // For example, 10,500 ms gives 11 s, then (33 + 96) / 4 = 32.25, which rounds to 32 and gives
    // 128dp. One second already gives 100dp. The 168dp cap is reached at 24 s, since (72 + 96) / 4
    // = 42, so longer notes all share the widest bubble.
    return bucketed.roundToInt().dp.coerceIn(ChatVoiceBubbleMinimumWidth, 168.dp)
}

/**
 * The tail width is added on the start side for left tails and on the end side for right tails, on
 * top of the lg inset.
 */
private fun chatVoiceBubbleContentPadding(
    mine: Boolean,
    clusterPosition: ChatMessageClusterPosition,
) = PaddingValues(
    start = ListenBondSpacing.lg + if (mine) 0.dp else bubbleTailWidthFor(clusterPosition),
    top = ListenBondSpacing.sm,
    end = ListenBondSpacing.lg + if (mine) bubbleTailWidthFor(clusterPosition) else 0.dp,
    bottom = ListenBondSpacing.sm,
)

/**
 * Null, zero or negative durations show a dash. Otherwise seconds round up, so 61,001 ms gives 62
 * s and "1:02". Minutes are not capped, so 3,600,000 ms gives "60:00".
 */
internal fun chatVoiceDurationLabel(durationMs: Int?): String {
    return if (durationMs != null && durationMs > 0) {
        val seconds = (durationMs.coerceAtLeast(0) + 999) / 1000
        val minutes = seconds / 60
        val remainder = seconds % 60
        "%d:%02d".format(minutes, remainder)
    } else {
        "\u2014"
    }
}

/** Looping decorations run only while active and when the motion profile allows decorative glow. */
internal fun shouldAnimateChatContinuousDecoration(
    active: Boolean,
    decorativeGlowEnabled: Boolean,
): Boolean = active && decorativeGlowEnabled
