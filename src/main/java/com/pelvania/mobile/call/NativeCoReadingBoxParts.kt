/*
 * Lays out the together-reading view that replaces the normal call content during a co-reading
 * session. NativeCoReadingCallBox owns the per-session countdown and displayed-line state and
 * feeds them to CoReadingCountdownAndLineFollow. It passes the call state, the session and the
 * view model's actions to componentInvoke, and it shows the restart-take confirmation dialog. The
 * other composables are the pieces: the header, countdown overlay, speed panel, preview deck (with
 * its own player and seek slider), recorder deck (with reset gating) and call control row. The
 * small predicates decide which of these are shown.
 */
package com.pelvania.mobile.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.chat.CoReadingActionTone
import com.pelvania.mobile.chat.CoReadingCountdownAndLineFollow
import com.pelvania.mobile.chat.CoReadingCaptureDeck
import com.pelvania.mobile.chat.CoReadingProgressStrip
import com.pelvania.mobile.chat.CoReadingRoundAction
import com.pelvania.mobile.chat.CoReadingSpeedStepButton
import com.pelvania.mobile.chat.CoReadingStateRibbon
import com.pelvania.mobile.chat.CoReadingStateTone
import com.pelvania.mobile.chat.CoReadingWaveform
import com.pelvania.mobile.chat.canCompleteCoReadingSession
import com.pelvania.mobile.chat.coReadingCompletionProgressFraction
import com.pelvania.mobile.chat.formatCoReadingElapsedDurationLabel
import com.pelvania.mobile.chat.rememberCoReadingPreviewPlayer
import kotlin.math.roundToInt

/**
 * The together reader on the call screen: the call state and the view model's co-reading actions handed
 * to [componentInvoke]. A server countdown (counting_down) runs 3‥1, then recording starts; while
 * recording, the line shown follows the session's timeline at the session's speed.
 */
@Composable
internal fun BoxWithConstraintsScope.NativeCoReadingCallBox(
    state: NativeCallUiState,
    session: NativeCoReadingSession,
    viewModel: NativeCallViewModel,
    rtcClientBridge: RtcClientBridge,
    rtcState: NativeRtcRoomState,
    counterpartName: String,
    utilityActions: List<NativeCallQuickActionModel>,
    requestLeave: () -> Unit,
    onSelectAudioRoute: (String) -> Unit,
    onToggleMicrophone: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // Keyed on the session id, so a new session clears the countdown and restarts the displayed
    // line at the current highlighted line. The restart-confirmation flag below is not keyed and
    // outlives a session change.
    val countdown = remember(session.id) { mutableStateOf<Int?>(null) }
    val displayedLine = remember(session.id) { mutableStateOf(state.highlightedLineIndex) }
    val confirmRestartTake = remember { mutableStateOf(false) }
    // The wall-clock time is taken each time recording flips on, and the anchor is null while not
    // recording; it is recomputed only when state.recording changes.
    val recordingAnchor = remember(state.recording) { System.currentTimeMillis().takeIf { state.recording } }
    // Receives the countdown and displayed-line holders themselves, so values it writes are read
    // back here and by componentInvoke. The speed lambda reads session.scrollSpeed only when
    // invoked.
    CoReadingCountdownAndLineFollow(
        session, state.highlightedLineIndex, countdown, displayedLine, state.recordingStartLineIndex,
        recordingAnchor, { session.scrollSpeed.toFloat() }, { viewModel.toggleCoReadingRecording() },
    )
    val pendingStart = state.recordingStartLineIndex.takeIf { state.recording }
    val pendingEnd = displayedLine.value.takeIf { state.recording }
    // The header and controls height holders are remembered here so they persist across
    // recompositions. When recording is off, the record button starts the countdown rather than
    // recording directly; while recording, it stops straight away. The counterpart counts as
    // connected from either the RTC room or the call's connection timestamp.
    componentInvoke(
        headerHeightPxState = remember { mutableStateOf(0) },
        controlsHeightPxState = remember { mutableStateOf(0) },
        counterpartName = counterpartName,
        state = state,
        session = session,
        rtcRoomState = rtcState,
        colors = colors,
        immersive = false,
        primaryTextColor = colors.textPrimary,
        secondaryTextColor = colors.textSecondary,
        primaryStatusLabel = state.message,
        requestRefreshContent = { viewModel.switchCoReadingContent() },
        videoStageVisible = state.showVideoStage,
        rtcClientBridge = rtcClientBridge,
        canRefreshContent = state.coReadingContentSwitchAvailable,
        stageHeightState = rememberUpdatedState(if (state.showVideoSurface) 280.dp else 120.dp),
        counterpartConnected = rtcState.remoteParticipantConnected || (state.callState?.counterpartConnectedAtEpochMs ?: 0L) > 0L,
        expandedVideoStage = state.showVideoSurface,
        onToggleVideoSurface = viewModel::toggleVideoSurface,
        lineListState = rememberLazyListState(),
        displayedLineIndexState = displayedLine,
        countdownSecondsState = countdown,
        onCancelCoReadingCountdown = { viewModel.cancelCoReadingCountdown() },
        coReadingSpeed = session.scrollSpeed.toFloat(),
        previewActive = state.coReadingPreviewClip != null || isNativeCoReadingPreviewState(session.controlState),
        previewClip = state.coReadingPreviewClip,
        controlSurfaceColor = colors.moduleBackground,
        controlBorderColor = colors.glassBorder,
        onDiscardCoReadingPreview = { viewModel.discardCoReadingPreview() },
        onPlayCoReadingPreview = { viewModel.playCoReadingPreview() },
        onPauseCoReadingPreview = { viewModel.pauseCoReadingPreview() },
        onSeekCoReadingPreview = { viewModel.seekCoReadingPreview(it) },
        onSendCoReadingRecording = { viewModel.sendPreparedCoReadingRecording() },
        completionProgress = coReadingCompletionProgressFraction(session, pendingStart, pendingEnd),
        totalRecordedDurationMs = session.segments.sumOf { it.durationMs },
        completionReady = canCompleteCoReadingSession(session, pendingStart, pendingEnd),
        sessionCompleted = session.status == "completed",
        confirmRestartTakeState = confirmRestartTake,
        requestToggleRecording = { if (state.recording) viewModel.toggleCoReadingRecording() else viewModel.startCoReadingCountdown() },
        onCompleteCoReading = { viewModel.completeCoReadingIfReady() },
        utilityActions = utilityActions,
        requestLeave = requestLeave,
        onSelectAudioRoute = onSelectAudioRoute,
        onToggleMicrophone = onToggleMicrophone,
        onToggleSpeaker = onToggleSpeaker,
        onToggleCamera = onToggleCamera,
        onSwitchCamera = onSwitchCamera,
        onChangeCoReadingSpeed = { viewModel.setCoReadingScrollSpeed(it) },
    )
    // Both an outside dismissal and the cancel button use the same cancel action built from the
    // flag. Confirming passes the restart call and the flag to the reset action.
    if (confirmRestartTake.value) {
        AlertDialog(
            onDismissRequest = NativeCoReadingCallScreenCancelRestartAction(confirmRestartTake),
            title = { Text("重新录音？") },
            confirmButton = { TextButton(NativeCoReadingCallScreenResetTakeAction({ viewModel.restartCoReadingTake() }, confirmRestartTake)) { Text("重新录") } },
            dismissButton = { TextButton(NativeCoReadingCallScreenCancelRestartAction(confirmRestartTake)) { Text("取消") } },
        )
    }
}

@Composable
internal fun NativeCoReadingHeader(
    counterpartName: String,
    counterpartAvatarUrl: String?,
    poemTitle: String,
    poemAuthor: String,
    remoteSpeaking: Boolean,
    localSpeaking: Boolean,
    colors: ListenBondColors,
    immersiveMode: Boolean,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    headerStatusLabel: String,
    onRefresh: (() -> Unit)?,
) {
    // The hero always uses the call icon. The name turns the accent colour while the remote side
    // speaks, and the ribbon turns active while the local side speaks.
    CallHero(Icons.Rounded.Call, counterpartName, counterpartAvatarUrl, colors.accent, colors.moduleBackground)
    Text(counterpartName, style = MaterialTheme.typography.titleMedium, color = if (remoteSpeaking) colors.accent else primaryTextColor)
    CoReadingStateRibbon(headerStatusLabel, if (localSpeaking) CoReadingStateTone.ACTIVE else CoReadingStateTone.NEUTRAL, immersiveMode)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
        Column {
            Text(poemTitle, style = MaterialTheme.typography.titleLarge, color = primaryTextColor)
            Text(poemAuthor, style = MaterialTheme.typography.labelMedium, color = secondaryTextColor)
        }
        // The refresh button appears only when a refresh callback is given.
        onRefresh?.let { CoReadingRoundAction(Icons.Rounded.Refresh, "换一首", true, CoReadingActionTone.NEUTRAL, onClick = it) }
    }
}

@Composable
internal fun NativeCoReadingCountdownOverlay(seconds: Int, onCancel: (() -> Unit)?, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$seconds", style = MaterialTheme.typography.displayLarge)
        // Without a cancel callback, only the seconds are shown.
        onCancel?.let { CoReadingRoundAction(Icons.Rounded.Close, "取消倒计时", true, CoReadingActionTone.NEUTRAL, onClick = it) }
    }
}

/**
 * True only while a countdown is running and either sync control is available or the server state
 * is "counting_down". For example, active with no sync control in "recording" gives false.
 */
internal fun shouldShowNativeCoReadingCountdownCancel(countdownActive: Boolean, syncControlAvailable: Boolean, session: String?): Boolean =
    countdownActive && (syncControlAvailable || session == "counting_down")

/** The speed in tenths, "1.0x", stepped down and up by the first commit's step actions. */
@Composable
internal fun NativeCoReadingSpeedControlPanel(speedClipControl: Float, enabled: Boolean, onChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    // Each step asks resolveNativeCoReadingSpeedAdjustment for the new speed from the current one
    // and the step's delta, then reports the result.
    val step: (Float) -> Unit = { delta -> onChange(resolveNativeCoReadingSpeedAdjustment(speedClipControl, delta, true)) }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        CoReadingSpeedStepButton(Icons.Rounded.Remove, "减慢滚动", enabled, NativeSpeedDecreaseAction(step))
        // Formats with one decimal in the default locale; for example, 1.5 shows as "1.5x", and
        // the decimal separator follows the device locale.
        Text("%.1fx".format(speedClipControl), style = MaterialTheme.typography.labelLarge)
        CoReadingSpeedStepButton(Icons.Rounded.Add, "加快滚动", enabled, NativeSpeedIncreaseAction(step))
    }
}

@Composable
internal fun NativeCoReadingPreviewDeck(
    previewClip: NativeCoReadingRecordedClip?,
    playbackState: String,
    playbackPositionMs: Int,
    busy: Boolean,
    processingMessage: String?,
    actionErrorMessage: String?,
    immersiveMode: Boolean,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    surfaceColor: Color,
    borderColor: Color,
    onDiscard: () -> Unit,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onSeek: (Int) -> Unit,
    onSend: () -> Unit,
) {
    // The player is remembered across recompositions, and a clip is loaded again only when the
    // clip itself changes.
    val player = rememberCoReadingPreviewPlayer()
    val sliderOverrideMs = remember { mutableStateOf<Float?>(null) }
    previewClip?.let { clip -> LaunchedEffect(clip) { player.load(clip) } }
    // Takes the larger of the player's and the clip's duration, but never less than 1, so the
    // fraction and slider range never divide by zero or collapse. For example, player 0 and clip
    // 4200 give 4200; both 0 give 1.
    val durationMs = player.durationMs.coerceAtLeast(previewClip?.durationMs ?: 0).coerceAtLeast(1)
    // While the slider is being dragged its override wins. Otherwise the position is the player's
    // own once ready, and the passed-in position before that.
    val positionMs = sliderOverrideMs.value ?: (if (player.ready) player.positionMs else playbackPositionMs).toFloat()
    CoReadingCaptureDeck(backgroundColor = surfaceColor, borderColor = borderColor) {
        CoReadingStateRibbon(if (playbackState == "playing") "试听中" else "试听预览", immersive = immersiveMode)
        CoReadingProgressStrip(positionMs / durationMs, formatCoReadingElapsedDurationLabel(positionMs.toLong()), formatCoReadingElapsedDurationLabel(durationMs.toLong()), immersiveMode, busy)
        // Dragging only writes the override. The seek is issued when the drag ends, and the slider
        // stays disabled while busy or before the player is ready.
        Slider(positionMs, NativePreviewSliderChangeListener(sliderOverrideMs), enabled = !busy && player.ready,
            valueRange = 0f..durationMs.toFloat(), onValueChangeFinished = NativePreviewSeekAction(player, onSeek, sliderOverrideMs))
        processingMessage?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = primaryTextColor) }
        actionErrorMessage?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = secondaryTextColor) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            CoReadingRoundAction(Icons.Rounded.Close, "放弃预览", !busy, CoReadingActionTone.NEUTRAL, onClick = onDiscard)
            CoReadingRoundAction(
                if (player.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (player.playing) "暂停试听" else "播放试听",
                !busy && player.ready, CoReadingActionTone.PRIMARY, size = 64.dp, onClick = NativePreviewPlayPauseAction(player, onPause, onPlay),
            )
            // Sending needs a clip as well as not being busy.
            CoReadingRoundAction(Icons.Rounded.Check, "发布共读录音", !busy && previewClip != null, CoReadingActionTone.TONAL, onClick = onSend)
        }
    }
}

@Composable
internal fun NativeCoReadingRecorderDeck(
    completionProgress: Float,
    recordedDurationMs: Int,
    completionReady: Boolean,
    sessionCompleted: Boolean,
    recording: Boolean,
    busy: Boolean,
    processingMessage: String?,
    actionErrorMessage: String?,
    immersiveMode: Boolean,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    surfaceColor: Color,
    borderColor: Color,
    resetEnabled: Boolean,
    resetBlockedMessage: String,
    onReset: () -> Unit,
    onToggleRecording: () -> Unit,
    onComplete: () -> Unit,
) {
    // Keyed on resetEnabled, so the blocked notice clears whenever reset availability changes.
    val resetBlocked = remember(resetEnabled) { mutableStateOf(false) }
    CoReadingCaptureDeck(backgroundColor = surfaceColor, borderColor = borderColor) {
        // The fraction becomes a rounded percentage; for example, 0.374 reads "完成 37%".
        CoReadingProgressStrip(
            completionProgress, formatCoReadingElapsedDurationLabel(recordedDurationMs.toLong()),
            "完成 ${(completionProgress * 100).roundToInt()}%", immersiveMode, busy,
        )
        CoReadingWaveform(recordedDurationMs, recording, immersiveMode, modifier = Modifier.fillMaxWidth())
        processingMessage?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = primaryTextColor) }
        (actionErrorMessage ?: resetBlockedMessage.takeIf { resetBlocked.value })?.let {
            Text(it, style = MaterialTheme.typography.labelMedium, color = secondaryTextColor)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // When reset is not allowed, tapping shows the blocked message instead of resetting.
            // The button is disabled while busy or recording.
            CoReadingRoundAction(Icons.Rounded.Replay, "重新录音", !busy && !recording, CoReadingActionTone.NEUTRAL) {
                if (resetEnabled) onReset() else resetBlocked.value = true
            }
            // Recording cannot be started or paused once the session is completed.
            CoReadingRoundAction(
                if (recording) Icons.Rounded.Pause else Icons.Rounded.Mic, if (recording) "暂停录音" else "开始录音",
                !busy && !sessionCompleted, CoReadingActionTone.PRIMARY, size = 64.dp, onClick = onToggleRecording,
            )
            // Completing needs the progress to be ready, the deck not busy and the session not yet
            // completed.
            CoReadingRoundAction(Icons.Rounded.Check, "完成录音", !busy && completionReady && !sessionCompleted, CoReadingActionTone.TONAL, onClick = onComplete)
        }
    }
}

internal fun shouldEnableNativeCoReadingSharedReset(resetAvailable: Boolean): Boolean = resetAvailable

/** The call's controls stand while no recording waits for its preview. */
internal fun shouldShowNativeCoReadingCallControls(recordingReady: Boolean, session: String?): Boolean =
    !recordingReady && !isNativeCoReadingPreviewState(session)

/** The call screen's quick actions, the audio routes to switch to, and hanging up. */
@Composable
internal fun NativeCoReadingCallControlRow(
    utilityActions: List<NativeCallQuickActionModel>,
    audioRoutes: List<NativeRtcAudioRoute>,
    busy: Boolean,
    onLeave: () -> Unit,
    onSelectAudioRoute: (String) -> Unit,
    onUtilityAction: (NativeCallQuickActionKey) -> Unit,
) {
    // While busy, every quick action is copied with enabled off, and an action already disabled
    // stays disabled; the row is left out when there are no actions.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
        if (utilityActions.isNotEmpty()) NativeCallQuickActionRow(utilityActions.map { it.copy(enabled = it.enabled && !busy) }, onUtilityAction)
        // Only unselected audio routes get a button; tapping one passes its id.
        Row { audioRoutes.filterNot { it.selected }.forEach { route -> ListenBondTextAction(onClick = { onSelectAudioRoute(route.id) }) { Text(route.label) } } }
        NativeHangupAction("挂断", busy, onLeave)
    }
}
