/*
 * Lays out the two-person co-reading call screen as a header, a scrolling list of poem lines and a
 * control area, all in one centred column. The header and controls report their measured heights
 * back into caller-owned state. The next composition uses those heights to decide whether the
 * whole column scrolls or the line list just fills the space left over. Recording, countdown,
 * preview and call actions are not handled here: each control forwards to a callback or state
 * passed in by the caller, so this function only decides what is shown and when it is enabled.
 */
package com.pelvania.mobile.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.ui.NativeCallVideoStage
import com.pelvania.mobile.ui.NativeCallVideoStageVariant

/**
 * Extension on BoxWithConstraintsScope so that maxHeight, the incoming height constraint, can
 * drive the layout choice. Every piece of mutable state comes in as a State or MutableState from
 * the caller, so values written here, such as measured heights, countdown and restart
 * confirmation, persist in and are visible to the caller.
 */
@Composable
internal fun BoxWithConstraintsScope.componentInvoke(
    headerHeightPxState: MutableState<Int>,
    controlsHeightPxState: MutableState<Int>,
    counterpartName: String,
    state: NativeCallUiState,
    session: NativeCoReadingSession,
    rtcRoomState: NativeRtcRoomState?,
    colors: ListenBondColors,
    immersive: Boolean,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    primaryStatusLabel: String,
    requestRefreshContent: () -> Unit,
    videoStageVisible: Boolean,
    rtcClientBridge: RtcClientBridge?,
    canRefreshContent: Boolean,
    stageHeightState: State<Dp>,
    counterpartConnected: Boolean,
    expandedVideoStage: Boolean,
    onToggleVideoSurface: () -> Unit,
    lineListState: LazyListState,
    displayedLineIndexState: State<Int>,
    countdownSecondsState: MutableState<Int?>,
    onCancelCoReadingCountdown: () -> Unit,
    coReadingSpeed: Float,
    previewActive: Boolean,
    previewClip: NativeCoReadingRecordedClip?,
    controlSurfaceColor: Color,
    controlBorderColor: Color,
    onDiscardCoReadingPreview: () -> Unit,
    onPlayCoReadingPreview: () -> Unit,
    onPauseCoReadingPreview: () -> Unit,
    onSeekCoReadingPreview: (Int) -> Unit,
    onSendCoReadingRecording: () -> Unit,
    completionProgress: Float,
    totalRecordedDurationMs: Int,
    completionReady: Boolean,
    sessionCompleted: Boolean,
    confirmRestartTakeState: MutableState<Boolean>,
    requestToggleRecording: () -> Unit,
    onCompleteCoReading: () -> Unit,
    utilityActions: List<NativeCallQuickActionModel>,
    requestLeave: () -> Unit,
    onSelectAudioRoute: (String) -> Unit,
    onToggleMicrophone: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onChangeCoReadingSpeed: (Float) -> Unit,
) {
    // Delegating to the caller's MutableState means assignments in the onSizeChanged callbacks
    // below write straight into the caller's state and cause a recomposition.
    var headerHeightPx by headerHeightPxState
    var controlsHeightPx by controlsHeightPxState
    val stageHeight by stageHeightState
    val displayedLineIndex by displayedLineIndexState
    var countdownSeconds by countdownSecondsState
    var confirmRestartTake by confirmRestartTakeState

    val density = LocalDensity.current
    // Minimum height in pixels the poem-line list should get before the layout gives up on fitting
    // everything on one screen.
    val desiredLineViewportBudgetPx = with(density) { 160.dp.roundToPx() }
    // Height available to the column after subtracting the vertical block padding applied on both
    // top and bottom below.
    val fixedChromeBudgetPx = with(density) {
        (maxHeight - ListenBondSpacing.block * 2).roundToPx()
    }
    // Uses header and controls heights measured in an earlier layout pass, so the first
    // composition relies on whatever values the caller started with. Example: 1500px budget, 400px
    // header and 800px controls leave 300px; at density 2 the desired budget is 320px, so the
    // layout becomes scrollable.
    val availableLineViewportPx = fixedChromeBudgetPx - headerHeightPx - controlsHeightPx
    // Fall back to a scrollable layout when the line viewport would get too small.
    val usesScrollableLayout = maxHeight < 640.dp ||
        density.fontScale >= 1.5f ||
        availableLineViewportPx < desiredLineViewportBudgetPx
    // Width is capped at 720dp and the column is pinned to the top centre of the box. SpaceBetween
    // pushes the header to the top and the controls to the bottom when there is spare height.
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .widthIn(max = 720.dp)
            .fillMaxSize()
            .then(
                if (usesScrollableLayout) {
                    Modifier.verticalScroll(rememberScrollState())
                } else {
                    Modifier
                }
            )
            .padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.block),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Records the header's measured height so the viewport calculation above can use it on the
        // next composition.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { size -> headerHeightPx = size.height },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
        ) {
            // takeIf yields null when refreshing is not allowed, so the header receives no refresh
            // action at all rather than one that does nothing.
            NativeCoReadingHeader(
                counterpartName = counterpartName,
                counterpartAvatarUrl = state.counterpartAvatarUrl,
                poemTitle = session.poemTitle,
                poemAuthor = session.poemAuthor,
                remoteSpeaking = rtcRoomState?.remoteSpeaking == true,
                localSpeaking = rtcRoomState?.localSpeaking == true,
                colors = colors,
                immersiveMode = immersive,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                headerStatusLabel = primaryStatusLabel,
                onRefresh = requestRefreshContent.takeIf { canRefreshContent },
            )

            // Both conditions are needed: the stage is shown only when requested and a bridge
            // exists, and the null check lets the bridge be passed as non-null.
            if (videoStageVisible && rtcClientBridge != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(stageHeight),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The status label is chosen in priority order: an active recording wins over
                    // a connected counterpart, and the waiting label is used only when neither
                    // applies.
                    NativeCallVideoStage(
                        rtcClientBridge = rtcClientBridge,
                        modifier = Modifier.fillMaxSize(),
                        cameraOn = state.callState?.cameraEnabled == true,
                        counterpartName = counterpartName,
                        statusLabel = if (state.recording) {
                            "一起读录音中"
                        } else if (counterpartConnected) {
                            "双人共读"
                        } else {
                            "等待对方加入"
                        },
                        framed = expandedVideoStage,
                        false,
                        stageVariant = if (expandedVideoStage) {
                            // The expanded stage uses the default variant, and the collapsed one
                            // uses a compact strip. Tapping the stage calls onToggleVideoSurface.
                            NativeCallVideoStageVariant.DEFAULT
                        } else {
                            NativeCallVideoStageVariant.COMPACT_STRIP
                        },
                        selfPreviewAlignment = Alignment.TopEnd,
                        onStageTap = onToggleVideoSurface,
                    )
                }
            }
        }

        // Inside a verticalScroll parent the height is unbounded, so the lazy list needs a fixed
        // 320dp height to be measured. Otherwise weight(1f) gives it all the height the header and
        // controls leave free.
        Box(
            modifier = Modifier.then(
                if (usesScrollableLayout) {
                    Modifier.height(320.dp)
                } else {
                    Modifier.weight(1f)
                }
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            // lineListState belongs to the caller, so scroll position survives recomposition and
            // can be driven from outside this function.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lineListState,
                contentPadding = PaddingValues(
                    top = if (videoStageVisible) 16.dp else 24.dp,
                    bottom = ListenBondSpacing.xl,
                ),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            ) {
                // Lines are addressed by index so each one can be compared with
                // displayedLineIndex. An index outside the list range, such as -1, leaves every
                // line in the secondary style.
                this.items(session.poemLines.size) { index ->
                    val line = session.poemLines[index]
                    // The current line is set apart only by a heavier weight and the primary
                    // colour. Immersive mode also switches alignment from centred to start.
                    Text(
                        text = line,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = if (immersive) TextAlign.Start else TextAlign.Center,
                        fontWeight = if (index == displayedLineIndex) FontWeight.W900 else FontWeight.Bold,
                        color = if (index == displayedLineIndex) {
                            primaryTextColor
                        } else {
                            secondaryTextColor
                        },
                    )
                }
            }
            // The overlay is drawn over the line list, centred in the same box, only while the
            // countdown value is non-null.
            countdownSeconds?.let { seconds ->
                NativeCoReadingCountdownOverlay(
                    seconds = seconds,
                    onCancel = if (
                        shouldShowNativeCoReadingCountdownCancel(
                            countdownActive = true,
                            syncControlAvailable = state.coReadingSpeedControlAvailable,
                            session = session.controlState,
                        )
                    ) {
                        {
                            // The countdown is cleared locally before the callback runs, so the
                            // overlay and busy states drop on the next recomposition even if the
                            // caller does nothing more.
                            countdownSeconds = null
                            onCancelCoReadingCountdown()
                        }
                    } else {
                        // A null onCancel is passed when cancelling is not allowed for the current
                        // control state, so the overlay gets no cancel action.
                        null
                    },
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { size -> controlsHeightPx = size.height },
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            // The speed slider is enabled only when sync control is available, the counterpart is
            // connected, no action is in flight and no preview is open.
            NativeCoReadingSpeedControlPanel(
                speedClipControl = coReadingSpeed,
                enabled = state.coReadingSpeedControlAvailable &&
                    counterpartConnected &&
                    !state.actionInFlight &&
                    !previewActive,
                onChange = { nextSpeed ->
                    if (state.coReadingSpeedControlAvailable && nextSpeed != coReadingSpeed) {
                        // onChange repeats the availability check and ignores a value equal to the
                        // current speed, so repeated slider events with an unchanged value do not
                        // reach the caller.
                        onChangeCoReadingSpeed(nextSpeed)
                    }
                },
                modifier = Modifier.align(Alignment.End),
            )
            // The preview deck and the recorder deck take turns in the same slot. While a preview
            // is active, recording controls are not shown.
            if (previewActive) {
                NativeCoReadingPreviewDeck(
                    previewClip = previewClip,
                    playbackState = session.previewPlaybackState,
                    playbackPositionMs = session.previewOffsetMs,
                    busy = state.actionInFlight,
                    processingMessage = state.coReadingProcessingMessage,
                    actionErrorMessage = state.actionErrorMessage,
                    immersiveMode = immersive,
                    primaryTextColor = primaryTextColor,
                    secondaryTextColor = secondaryTextColor,
                    surfaceColor = controlSurfaceColor,
                    borderColor = controlBorderColor,
                    onDiscard = onDiscardCoReadingPreview,
                    onPlay = onPlayCoReadingPreview,
                    onPause = onPauseCoReadingPreview,
                    onSeek = onSeekCoReadingPreview,
                    onSend = onSendCoReadingRecording,
                )
            } else {
                // The recorder counts as busy during a running countdown as well as during an
                // in-flight action. While counting down, a message built from the remaining
                // seconds replaces the caller's processing message.
                NativeCoReadingRecorderDeck(
                    completionProgress = completionProgress,
                    recordedDurationMs = totalRecordedDurationMs,
                    completionReady = completionReady,
                    sessionCompleted = sessionCompleted,
                    recording = state.recording,
                    busy = state.actionInFlight || countdownSeconds != null,
                    processingMessage = countdownSeconds?.let { seconds ->
                        "$seconds 秒后开始同步录音"
                    } ?: state.coReadingProcessingMessage,
                    actionErrorMessage = state.actionErrorMessage,
                    immersiveMode = immersive,
                    primaryTextColor = primaryTextColor,
                    secondaryTextColor = secondaryTextColor,
                    surfaceColor = controlSurfaceColor,
                    borderColor = controlBorderColor,
                    resetEnabled = shouldEnableNativeCoReadingSharedReset(
                        resetAvailable = state.coReadingResetAvailable,
                    ),
                    resetBlockedMessage = "当前服务端暂不支持双人重录，录音未更改。",
                    onReset = { confirmRestartTake = true },
                    onToggleRecording = requestToggleRecording,
                    onComplete = onCompleteCoReading,
                )
            }

            // The recordingReady flag is derived from whether a preview clip exists, together with
            // the session's control state. The call control row is shown only when this check
            // returns true.
            if (
                shouldShowNativeCoReadingCallControls(
                    recordingReady = previewClip != null,
                    session = session.controlState,
                )
            ) {
                // This row is also disabled during a countdown. Audio routes default to an empty
                // list when there is no room state.
                NativeCoReadingCallControlRow(
                    utilityActions = utilityActions,
                    audioRoutes = rtcRoomState?.audioRoutes.orEmpty(),
                    busy = state.actionInFlight || countdownSeconds != null,
                    onLeave = requestLeave,
                    onSelectAudioRoute = onSelectAudioRoute,
                    onUtilityAction = NativeCoReadingQuickActionHandler(onToggleMicrophone, onToggleSpeaker, onToggleCamera, onSwitchCamera, onToggleVideoSurface),
                )
            }
        }
    }
}
