package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondPressable

/** Record button: a countdown tap cancels it, a recording tap pauses, otherwise the countdown starts. */
internal class SoloCoReadingToggleAction(
    private val recording: Boolean,
    private val countdownValue: MutableState<Int?>,
    private val onStartRecordingCountdown: () -> Unit,
    private val onCancelRecordingCountdown: () -> Unit,
    private val lifecycleCountdownCancelRequested: MutableState<Boolean>,
    private val isActiveSurface: Boolean,
    private val onToggleRecording: (Int) -> Unit,
    private val displayedLineIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (!isActiveSurface) return
        when {
            countdownValue.value != null -> {
                countdownValue.value = null
                lifecycleCountdownCancelRequested.value = false
                onCancelRecordingCountdown()
            }
            recording -> onToggleRecording(displayedLineIndex.value)
            else -> onStartRecordingCountdown()
        }
    }
}

/** Finish button: prepares the preview from the line on screen. */
internal class SoloCoReadingCompleteAction(
    private val isActiveSurface: Boolean,
    private val onPreparePreview: (Int) -> Unit,
    private val displayedLineIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) onPreparePreview(displayedLineIndex.value)
    }
}

@Composable
internal fun SoloCoReadingHeader(
    title: String,
    subtitle: String,
    supportingLabel: String,
    supportingTone: CoReadingStateTone,
    metaChips: List<String>,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Column(modifier.fillMaxWidth().padding(ListenBondSpacing.md), verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SoloCoReadingIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "关闭共读", true, onClose)
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
            }
            SoloCoReadingIconButton(Icons.Rounded.Refresh, "换一首", true, onRefresh)
        }
        Text(
            supportingLabel,
            style = MaterialTheme.typography.labelMedium,
            color = when (supportingTone) {
                CoReadingStateTone.NEUTRAL -> colors.onSurfaceVariant
                CoReadingStateTone.ACTIVE -> colors.primary
                CoReadingStateTone.PREVIEW -> colors.tertiary
                CoReadingStateTone.WARNING -> colors.error
            },
        )
        if (metaChips.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)) {
                metaChips.forEach { chip ->
                    Text(
                        chip,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.clip(CircleShape).background(colors.surfaceContainerHigh)
                            .padding(horizontal = ListenBondSpacing.sm, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

@Composable
internal fun SoloCoReadingFooter(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer).padding(ListenBondSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        content = content,
    )
}

@Composable
internal fun SoloCoReadingProcessingOverlay(message: String, modifier: Modifier = Modifier) {
    Row(
        modifier.clip(MaterialTheme.shapes.large).background(MaterialTheme.colorScheme.surfaceContainerHighest).padding(ListenBondSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(message, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun SoloCoReadingNotice(message: String) {
    Text(
        message,
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.errorContainer).padding(ListenBondSpacing.sm),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}

@Composable
private fun SoloCoReadingRoundButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
    size: Int,
    container: Color,
    content: Color,
) {
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(if (enabled) container else container.copy(alpha = 0.38f))
            .listenBondPressable(enabled = enabled, onClickLabel = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, tint = if (enabled) content else content.copy(alpha = 0.38f))
    }
}

@Composable
internal fun SoloCoReadingIconButton(icon: ImageVector, contentDescription: String, enabled: Boolean, onClick: () -> Unit) =
    SoloCoReadingRoundButton(
        icon, contentDescription, enabled, onClick, 48,
        MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.colorScheme.onSurface,
    )

@Composable
internal fun SoloCoReadingPrimaryButton(icon: ImageVector, contentDescription: String, enabled: Boolean, onClick: () -> Unit) =
    SoloCoReadingRoundButton(
        icon, contentDescription, enabled, onClick, 64,
        MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary,
    )

@Composable
internal fun SoloCoReadingProgressStrip(progress: Float, leadingLabel: String, trailingLabel: String) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)) {
        LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(leadingLabel, style = MaterialTheme.typography.labelSmall)
            Text(trailingLabel, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Scroll speed in tenths, shown as "1.0x", with a step down and a step up. */
@Composable
internal fun SoloCoReadingSpeedControl(speed: Float, enabled: Boolean, onStepUp: () -> Unit, onStepDown: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)) {
        SoloCoReadingIconButton(Icons.Rounded.Remove, "减慢滚动", enabled && speed > 0.5f, onStepDown)
        Text("%.1fx".format(speed), style = MaterialTheme.typography.labelLarge)
        SoloCoReadingIconButton(Icons.Rounded.Add, "加快滚动", enabled && speed < 1.5f, onStepUp)
    }
}

/** Bars whose count grows with the recorded time (one per second, up to 24); brighter while recording. */
@Composable
internal fun SoloCoReadingWaveform(durationMs: Int, recording: Boolean, modifier: Modifier = Modifier) {
    val color = if (recording) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Row(modifier.height(28.dp), horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
        repeat((durationMs / 1000).coerceIn(1, 24)) { index ->
            Box(Modifier.width(3.dp).height((8 + (index * 7) % 20).dp).clip(CircleShape).background(color))
        }
    }
}

/**
 * One poem line: the current line is emphasised, lines outside the window fade, and a line up to
 * selectableUntilLineIndex can be tapped to rewind there while nothing is busy or recording.
 */
@Composable
internal fun SoloCoReadingLyricLine(
    text: String,
    index: Int,
    currentIndex: Int,
    lyricWindow: IntRange,
    selectableUntilLineIndex: Int?,
    busy: Boolean,
    recording: Boolean,
    onSelectLine: (Int) -> Unit,
) {
    val selectable = selectableUntilLineIndex != null && index <= selectableUntilLineIndex && !busy && !recording
    val current = index == currentIndex
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = ListenBondSpacing.xs)
            .listenBondPressable(enabled = selectable, onClickLabel = text) { onSelectLine(index) },
        style = if (current) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
        fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (current) 1f else if (index in lyricWindow) 0.72f else 0.36f),
    )
}
