/*
 * Renders the preview stage of a solo co-reading recording: a progress strip with elapsed and
 * total time, a seek slider, an optional error notice, and a row of discard, play/pause and
 * publish buttons. Time is read from sliderOverrideMs when it holds a value, and from the player's
 * position otherwise. Every control is disabled unless the surface is active and no action is
 * busy.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip

/**
 * isActiveSurface and busy are fixed when the instance is built, so the buttons only follow a
 * change in them once a new instance is created.
 */
internal class SoloCoReadingPreviewDeckContent(private val previewPlayer: CoReadingPreviewPlayer, private val previewClip: NativeCoReadingRecordedClip, private val isActiveSurface: Boolean, private val busy: Boolean, private val sliderOverrideMs: MutableState<Float?>, private val actionErrorMessage: String?, private val onDiscardPreview: () -> Unit, private val onConfirmPreview: () -> Unit) {
    @Composable
    operator fun invoke(soloCoReadingFloatingDeck: ColumnScope) {
        // While sliderOverrideMs is set, the readout shows the dragged value instead of the
        // player's position.
        val elapsedLabel = formatCoReadingElapsedDurationLabel(sliderOverrideMs.value?.toLong() ?: previewPlayer.positionMs.toLong())
        // Takes the larger of the player's duration and the clip's duration. A player that has not
        // reported a length yet still shows the recorded length: 0 against 42000 gives 42000.
        val durationMs = previewPlayer.durationMs.coerceAtLeast(previewClip.durationMs)
        val totalLabel = formatCoReadingElapsedDurationLabel(durationMs.toLong())
        // The divisor is at least 1, which avoids dividing by zero, and the result is clamped to
        // 0..1. For example, 15000 of 60000 gives 0.25, and a position past the end gives 1.
        val progress = ((sliderOverrideMs.value ?: previewPlayer.positionMs.toFloat()) / durationMs.toFloat().coerceAtLeast(1.0f)).coerceIn(0.0f, 1.0f)
        CoReadingProgressStrip(progress, elapsedLabel, totalLabel)
        // Seeking needs an active surface, no busy action and a ready player. The upper bound of at
        // least 1 keeps the range from collapsing to 0..0 before durations are known.
        Slider(
            value = sliderOverrideMs.value ?: previewPlayer.positionMs.toFloat(),
            onValueChange = remember(sliderOverrideMs) { SoloCoReadingSliderChange(sliderOverrideMs) },
            enabled = isActiveSurface && !busy && previewPlayer.ready,
            valueRange = 0.0f..durationMs.toFloat().coerceAtLeast(1.0f),
            onValueChangeFinished = SoloCoReadingPreviewSeekAction(previewPlayer, sliderOverrideMs),
        )
        // A null or blank message shows no notice.
        actionErrorMessage?.takeIf { it.isNotBlank() }?.let { SoloCoReadingNotice(it) }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Discard and publish do not wait for a ready player, so they stay usable before
            // playback has loaded.
            SoloCoReadingIconButton(
                Icons.Rounded.Close, "放弃预览", isActiveSurface && !busy,
                remember(isActiveSurface, onDiscardPreview) { SoloCoReadingDiscardPreviewAction(isActiveSurface, onDiscardPreview) },
            )
            Spacer(Modifier.weight(1.0f))
            // Icon and label follow the playing flag.
            SoloCoReadingPrimaryButton(
                if (previewPlayer.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                if (previewPlayer.playing) "暂停试听" else "播放试听",
                isActiveSurface && !busy && previewPlayer.ready,
                SoloCoReadingTogglePlaybackAction(isActiveSurface, previewPlayer),
            )
            Spacer(Modifier.weight(1.0f))
            SoloCoReadingIconButton(
                Icons.Rounded.Check, "发布共读录音", isActiveSurface && !busy,
                remember(isActiveSurface, onConfirmPreview) { SoloCoReadingConfirmPreviewAction(isActiveSurface, onConfirmPreview) },
            )
        }
    }
}
