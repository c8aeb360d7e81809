/*
 * Draws the solo co-reading screen, keeping per-session UI state that is reset whenever the
 * session id changes. The state comprises the shown line, scroll speed, countdown, rerecord flag
 * and slider override. A shared clock composable drives that state. It starts the countdown when
 * the server enters counting_down, toggles recording at the shown line when the countdown ends,
 * and moves the shown line along the timeline while recording. The footer switches to the preview
 * deck whenever a preview clip exists. Rewinds from a line tap or the rerecord dialog go through
 * onRewind together with the shown-line state.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.auth.NativeCoReadingSession
import kotlinx.coroutines.delay

/**
 * The solo reader (自己读 / 读给TA) over the chat: the poem in the scene frame, the capture deck with
 * speed, progress, rewind, record and finish, and once a preview is ready the preview deck.
 * A server countdown (counting_down) runs 3‥1 on screen, then recording starts on the line shown;
 * while recording, the line shown follows the session's timeline at the chosen scroll speed.
 */
@Composable
internal fun SoloCoReadingRecorderRoute(
    state: CoReadingUiState,
    isActiveSurface: Boolean,
    onClose: () -> Unit,
    onSwitchContent: () -> Unit,
    onStartRecordingCountdown: () -> Unit,
    onCancelRecordingCountdown: () -> Unit,
    onToggleRecording: (Int) -> Unit,
    onRewind: (Int) -> Unit,
    onPreparePreview: (Int) -> Unit,
    onDiscardPreview: () -> Unit,
    onConfirmPreview: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val frameModifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)
    // With no active session, the launching draft's title and author fill a placeholder frame with
    // no-op actions, and the composable returns early.
    val session = state.activeSession ?: return SoloCoReadingSceneFrame(
        frameModifier, state.launchingSoloDraft?.poemTitle.orEmpty(), state.launchingSoloDraft?.poemAuthor.orEmpty(), "正在打开共读",
        CoReadingStateTone.NEUTRAL, emptyList(), onClose, {}, {}, {}, state.processingMessage ?: "正在打开共读",
    )
    // Keyed on session.id, so opening a different session starts again from its highlighted line
    // and its own scroll speed.
    val displayedLineIndex = remember(session.id) { mutableStateOf(state.highlightedLineIndex) }
    val scrollSpeed = remember(session.id) { mutableStateOf(session.scrollSpeed.toFloat()) }
    val countdownValue = remember(session.id) { mutableStateOf<Int?>(null) }
    val lifecycleCountdownCancelRequested = remember(session.id) { mutableStateOf(false) }
    val confirmRerecord = remember(session.id) { mutableStateOf(false) }
    val sliderOverrideMs = remember(session.id) { mutableStateOf<Float?>(null) }
    val previewPlayer = rememberCoReadingPreviewPlayer()
    // The anchor is passed only while recording, so the timeline loop stops as soon as recording
    // ends. The done callback reads the shown line when it fires, not when it is composed.
    CoReadingCountdownAndLineFollow(
        session, state.highlightedLineIndex, countdownValue, displayedLineIndex, state.recordingStartLineIndex,
        state.recordingAnchorEpochMs?.takeIf { state.recording }, { scrollSpeed.value }, { onToggleRecording(displayedLineIndex.value) },
    )
    // Keyed on the clip, so each new preview clip is loaded once into the player.
    state.previewClip?.let { clip -> LaunchedEffect(clip) { previewPlayer.load(clip) } }
    // Both ends are null unless recording, so progress and the finish check include an in-progress
    // range only while it is live.
    val pendingEnd = displayedLineIndex.value.takeIf { state.recording }
    val pendingStart = state.recordingStartLineIndex.takeIf { state.recording }
    // A processing message overrides every other label. After it, a ready preview wins over
    // recording, and recording wins over the line progress.
    val label = state.processingMessage ?: when {
        state.previewClip != null -> "试听预览"
        state.recording -> "录音中"
        else -> formatCoReadingLineProgressLabel(displayedLineIndex.value, session.poemLines.size)
    }
    SoloCoReadingSceneFrame(
        modifier = frameModifier,
        title = session.poemTitle,
        subtitle = session.poemAuthor,
        supportingLabel = label,
        supportingTone = resolveCoReadingStateTone(label),
        metaChips = listOf(formatCoReadingSegmentCountLabel(session.segments.size)),
        onClose = onClose,
        onRefresh = onSwitchContent,
        footer = {
            CoReadingCaptureDeck {
                val clip = state.previewClip
                if (clip != null) {
                    SoloCoReadingPreviewDeckContent(
                        previewPlayer, clip, isActiveSurface, state.busy, sliderOverrideMs, state.actionErrorMessage, onDiscardPreview, onConfirmPreview,
                    )(this)
                } else {
                    // The total adds the saved segment durations to the raw wall-clock time since
                    // the anchor, without the speed factor. For example, segments of 4000 and 6000
                    // ms, with recording started 2500 ms ago, give 12500. The figure is only
                    // refreshed when this composable recomposes.
                    SoloCoReadingFloatingDeckContent(
                        completionProgress = coReadingCompletionProgressFraction(session, pendingStart, pendingEnd),
                        totalRecordedDurationMs = session.segments.sumOf { it.durationMs } +
                            (state.recordingAnchorEpochMs?.let { (System.currentTimeMillis() - it).toInt() } ?: 0),
                        recording = state.recording,
                        canPreparePreview = canCompleteCoReadingSession(session, pendingStart, pendingEnd),
                        busy = state.busy,
                        actionErrorMessage = state.actionErrorMessage,
                        isActiveSurface = isActiveSurface,
                        scrollSpeed = scrollSpeed,
                        session = session,
                        countdownValue = countdownValue,
                        lifecycleCountdownCancelRequested = lifecycleCountdownCancelRequested,
                        onCancelRecordingCountdown = onCancelRecordingCountdown,
                        onToggleRecording = onToggleRecording,
                        displayedLineIndex = displayedLineIndex,
                        onStartRecordingCountdown = onStartRecordingCountdown,
                        onPreparePreview = onPreparePreview,
                        onRewind = onRewind,
                        confirmRerecord = confirmRerecord,
                    )(this)
                }
            }
        },
        content = {
            val lines = session.poemLines
            val current = displayedLineIndex.value.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
            LazyColumn {
                items(
                    lines.size,
                    SoloCoReadingLyricsItemKey(SoloCoReadingLyricsLambda, lines),
                    SoloCoReadingLyricsTypeKey(lines),
                    SoloCoReadingLyricLineItemContent(
                        lines, current, (current - 2)..(current + 2), session.cursorLineIndex, state.busy, state.recording,
                        SoloCoReadingLineRewind(isActiveSurface, onRewind, displayedLineIndex),
                    ),
                )
            }
            countdownValue.value?.let { Text("$it", Modifier.align(Alignment.Center), style = MaterialTheme.typography.displayLarge) }
        },
        processingMessage = state.processingMessage,
    )
    // Both dismissing and cancelling clear the flag through the same handler. The confirm action
    // hands onRewind the flag and the shown-line state.
    if (confirmRerecord.value) {
        AlertDialog(
            onDismissRequest = SoloCoReadingRerecordDismiss(confirmRerecord),
            title = { Text("重新录音？") },
            text = { Text("已录的内容会被清除，从第一行重新开始。") },
            confirmButton = { TextButton(SoloCoReadingRerecordRestart(onRewind, confirmRerecord, displayedLineIndex)) { Text("重新录") } },
            dismissButton = { TextButton(SoloCoReadingRerecordDismiss(confirmRerecord)) { Text("取消") } },
        )
    }
}

/**
 * The reader's clock, shared by the solo and the in-call reader: the line shown follows the highlighted
 * line; a server countdown (counting_down) runs 3‥1, then [onCountdownDone]; while recording (from
 * [recordingAnchorEpochMs], null when not recording) the line shown follows the session's timeline at [speed].
 */
@Composable
internal fun CoReadingCountdownAndLineFollow(
    session: NativeCoReadingSession,
    highlightedLineIndex: Int,
    countdown: MutableState<Int?>,
    displayedLineIndex: MutableState<Int>,
    recordingStartLineIndex: Int,
    recordingAnchorEpochMs: Long?,
    speed: () -> Float,
    onCountdownDone: () -> Unit,
) {
    // Any new highlighted line overwrites the shown line, including one that the timeline loop
    // set.
    LaunchedEffect(highlightedLineIndex) { displayedLineIndex.value = highlightedLineIndex }
    // The countdown is set to 3 each time the control state changes to counting_down.
    LaunchedEffect(session.controlState) { if (session.controlState == "counting_down") countdown.value = 3 }
    // Each tick changes the key, so this effect relaunches once per second: 3, 2, 1, then null.
    // Only the tick that starts at 1 calls onCountdownDone. Setting the value to null from outside
    // cancels the pending delay, so the done callback is not fired.
    LaunchedEffect(countdown.value) {
        val count = countdown.value ?: return@LaunchedEffect
        delay(1000)
        countdown.value = (count - 1).takeIf { it > 0 }
        if (count == 1) onCountdownDone()
    }
    // The loop runs every 200 ms until the anchor changes or becomes null, which cancels the
    // effect.
    LaunchedEffect(recordingAnchorEpochMs) {
        val anchor = recordingAnchorEpochMs ?: return@LaunchedEffect
        while (true) {
            // The elapsed wall time is scaled by the speed that is read on each pass. For example,
            // 10000 ms since the anchor at speed 1.5 places the timeline at anchor + 15000.
            val readMs = ((System.currentTimeMillis() - anchor) * speed()).toLong()
            displayedLineIndex.value = resolveCoReadingRecordingLineIndex(session, recordingStartLineIndex, anchor, anchor + readMs, displayedLineIndex.value)
            delay(200)
        }
    }
}
