/*
 * Draws the control deck of a solo co-reading recording screen straight into a caller's column. It
 * shows a scroll-speed stepper, a progress strip with elapsed time and percent complete, a
 * waveform, optional hint and error notices, and a bottom row of rewind, record and finish
 * buttons. Plain values such as recording, busy and progress are fixed per instance, while the
 * MutableState holders are read live. Taps go to small action objects that share those same
 * holders, so the deck and its actions read and write one scroll speed, countdown, displayed line
 * and re-record flag. Most controls are enabled only when this surface is active and not busy.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.pelvania.mobile.auth.NativeCoReadingSession

import kotlin.math.roundToInt

internal class SoloCoReadingFloatingDeckContent(
    private val completionProgress: Float,
    private val totalRecordedDurationMs: Int,
    private val recording: Boolean,
    private val canPreparePreview: Boolean,
    private val busy: Boolean,
    private val actionErrorMessage: String?,
    private val isActiveSurface: Boolean,
    private val scrollSpeed: MutableState<Float>,
    private val session: NativeCoReadingSession,
    private val countdownValue: MutableState<Int?>,
    private val lifecycleCountdownCancelRequested: MutableState<Boolean>,
    private val onCancelRecordingCountdown: () -> Unit,
    private val onToggleRecording: (Int) -> Unit,
    private val displayedLineIndex: MutableState<Int>,
    private val onStartRecordingCountdown: () -> Unit,
    private val onPreparePreview: (Int) -> Unit,
    private val onRewind: (Int) -> Unit,
    private val confirmRerecord: MutableState<Boolean>,
) {
    /**
     * Emits its children one after another with no wrapping container, so the caller's Column sets
     * their order and the spacing between them.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "文字滚动速度",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            SoloCoReadingSpeedControl(
                speed = scrollSpeed.value,
                enabled = isActiveSurface && !busy,
                onStepUp = remember(isActiveSurface, scrollSpeed) {
                    SoloCoReadingScrollSpeedUp(
                        isActiveSurface = isActiveSurface,
                        scrollSpeed = scrollSpeed,
                    )
                },
                onStepDown = remember(isActiveSurface, scrollSpeed) {
                    SoloCoReadingScrollSpeedDown(
                        isActiveSurface = isActiveSurface,
                        scrollSpeed = scrollSpeed,
                    )
                },
            )
        }
        CoReadingProgressStrip(
            progress = completionProgress,
            leftLabel = formatCoReadingElapsedDurationLabel(totalRecordedDurationMs.toLong()),
            rightLabel = "完成 ${(completionProgress * 100).roundToInt()}%",
        )
        CoReadingWaveform(
            durationMs = totalRecordedDurationMs,
            recording = recording,
            modifier = Modifier.fillMaxWidth(),
        )
        // The finish hint shows only while finishing is not yet allowed and nothing is in flight.
        // Once busy, it is hidden even though preview is still unavailable.
        if (!canPreparePreview && !busy) {
            Text(
                text = "读完整篇后可结束",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Null, empty or whitespace-only messages produce no notice.
        actionErrorMessage?.takeIf { it.isNotBlank() }?.let {
            SoloCoReadingNotice(
                message = it,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SoloCoReadingIconButton(
                icon = Icons.Rounded.Replay,
                contentDescription = "重新录音",
                // Re-recording only makes sense once something has been read or recorded.
                enabled = isActiveSurface &&
                    !busy &&
                    (
                        recording ||
                            session.cursorLineIndex > 0 ||
                            displayedLineIndex.value > 0 ||
                            session.segments.isNotEmpty()
                        ),
                onClick = SoloCoReadingRewindAction(
                    isActiveSurface = isActiveSurface,
                    session = session,
                    recording = recording,
                    onRewind = onRewind,
                    countdownValue = countdownValue,
                    confirmRerecord = confirmRerecord,
                    displayedLineIndex = displayedLineIndex,
                ),
            )
            Spacer(modifier = Modifier.weight(1f))
            SoloCoReadingPrimaryButton(
                icon = when {
                    countdownValue.value != null -> Icons.Rounded.Close
                    recording -> Icons.Rounded.Pause
                    else -> Icons.Rounded.Mic
                },
                contentDescription = when {
                    countdownValue.value != null -> "取消倒计时"
                    recording -> "暂停录音"
                    else -> "开始录音"
                },
                enabled = isActiveSurface && !busy,
                onClick = remember(
                    countdownValue,
                    lifecycleCountdownCancelRequested,
                    onCancelRecordingCountdown,
                    recording,
                    isActiveSurface,
                    onToggleRecording,
                    displayedLineIndex,
                    onStartRecordingCountdown,
                ) {
                    RecordingTapAction(
                        recording = recording,
                        countdownValue = countdownValue,
                        onStartRecordingCountdown = onStartRecordingCountdown,
                        onCancelRecordingCountdown = onCancelRecordingCountdown,
                        lifecycleCountdownCancelRequested = lifecycleCountdownCancelRequested,
                        isActiveSurface = isActiveSurface,
                        onToggleRecording = onToggleRecording,
                        displayedLineIndex = displayedLineIndex,
                    )
                },
            )
            // The two spacers have equal weight, which centres the primary button between the
            // rewind and finish buttons.
            Spacer(modifier = Modifier.weight(1f))
            SoloCoReadingIconButton(
                icon = Icons.Rounded.Check,
                contentDescription = "完成录音",
                enabled = isActiveSurface && canPreparePreview,
                onClick = remember(isActiveSurface, onPreparePreview, displayedLineIndex) {
                    PreparePreviewAction(
                        isActiveSurface = isActiveSurface,
                        onPreparePreview = onPreparePreview,
                        displayedLineIndex = displayedLineIndex,
                    )
                },
            )
        }
    }
}
