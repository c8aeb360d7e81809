package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondPressable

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
internal fun SoloCoReadingIconButton(icon: ImageVector, contentDescription: String, enabled: Boolean, onClick: () -> Unit) =
    CoReadingRoundAction(icon, contentDescription, enabled, CoReadingActionTone.NEUTRAL, onClick = onClick)

@Composable
internal fun SoloCoReadingPrimaryButton(icon: ImageVector, contentDescription: String, enabled: Boolean, onClick: () -> Unit) =
    CoReadingRoundAction(icon, contentDescription, enabled, CoReadingActionTone.PRIMARY, size = 64.dp, onClick = onClick)

/** Scroll speed in tenths, shown as "1.0x", with a step down and a step up. */
@Composable
internal fun SoloCoReadingSpeedControl(speed: Float, enabled: Boolean, onStepUp: () -> Unit, onStepDown: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)) {
        CoReadingSpeedStepButton(Icons.Rounded.Remove, "减慢滚动", enabled && speed > 0.5f, onStepDown)
        Text("%.1fx".format(speed), style = MaterialTheme.typography.labelLarge)
        CoReadingSpeedStepButton(Icons.Rounded.Add, "加快滚动", enabled && speed < 1.5f, onStepUp)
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
