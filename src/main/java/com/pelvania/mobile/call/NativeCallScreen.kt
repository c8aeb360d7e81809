/*
 * Builds the whole call screen from one NativeCallUiState and hands every user action back through
 * callbacks, so it makes no call decisions of its own. NativeCallScreen works out whether the call
 * is live, picks a bottom-bar style and a set of quick actions, and packs these into a
 * NativeCallScreenContent. Inside the box it shows either the co-reading call box or that content,
 * then the video overlay, then a top row of text actions. nativeCallConnectionPresentation turns
 * the call status into a phase for the status card, and nativeCallQuickActions lists the toggle
 * buttons, adding the camera ones only for a video call.
 */
package com.pelvania.mobile.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.ui.MobileShellCallOverlayState
import com.pelvania.mobile.ui.NativeCallVideoOverlay

@Composable
fun NativeCallScreen(
    state: NativeCallUiState,
    onInviteOutcomeOpened: () -> Unit,
    onAcceptIncoming: () -> Unit,
    onDeclineIncoming: () -> Unit,
    onCancelOutgoing: () -> Unit,
    onEndCall: () -> Unit,
    onToggleMicrophone: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onSelectAudioRoute: (String) -> Unit,
    onRotateCamera: () -> Unit,
    onRequestDegradeToAudio: () -> Unit,
    onDismissInviteError: () -> Unit,
    onConnectedSurfaceDetached: () -> Unit,
    onSurfaceError: (String) -> Unit,
    onInviteOutcomeDismissed: () -> Unit,
    onInviteOutcomeAcknowledged: () -> Unit,
    onRetryInvite: () -> Unit,
    requestBackgroundVisibilityPip: () -> Unit,
    requestBackgroundHangupPip: () -> Unit,
    onMinimize: () -> Unit,
    onLocalGeometryChanged: (Rect) -> Unit,
    onDismissMediaError: () -> Unit,
    onSurfaceMetricsChanged: (IntSize) -> Unit,
    rtcClientBridge: RtcClientBridge,
    modifier: Modifier = Modifier,
    coReadingActions: NativeCallViewModel? = null,
) {
    // The bridge's room state, collected so that the screen recomposes whenever the room state
    // changes.
    val rtcState by rtcClientBridge.rtcState.collectAsState()
    // Leaving the app during a call keeps it in picture-in-picture: the video stage stays visible,
    // a voice call stays reachable for hanging up.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        // This effect is registered before the early return below, so it stays active while the
        // screen is hidden. At that point a request is made only if showVideoStage is still true,
        // and the video stage takes precedence over the hang-up picture-in-picture.
        if (state.showVideoStage) requestBackgroundVisibilityPip() else if (state.shouldPresent) requestBackgroundHangupPip()
    }
    // Everything below, including its effects, leaves composition as soon as shouldPresent turns
    // false.
    if (!state.shouldPresent) return
    val terminalReason = state.terminalReason
    // The effect is keyed on the reason, so onInviteOutcomeOpened fires once for each new non-null
    // reason and not on every recomposition.
    LaunchedEffect(terminalReason) {
        if (terminalReason != null) onInviteOutcomeOpened()
    }
    val colors = rememberListenBondColors()
    val callState = state.callState
    // The call counts as live on either signal. For example, an "outgoing" call with roomActive
    // true is live, so leaving it calls onEndCall rather than onCancelOutgoing.
    val live = callState?.status == "joined" || state.roomActive
    // A blank or missing counterpart name falls back to a fixed label. The co-reading chip, when
    // present, comes before the call-type chip.
    val content = NativeCallScreenContent(
        state = state,
        colors = colors,
        counterpartName = state.counterpartDisplayName?.takeIf(String::isNotBlank) ?: "对方",
        infoChips = listOfNotNull(
            if (state.coReadingSession != null) "共读" else null,
            if (callState.isVideoCallExperience()) "视频" else "语音",
        ),
        connectionPresentation = nativeCallConnectionPresentation(state),
        quickActions = if (live && terminalReason == null) nativeCallQuickActions(callState) else emptyList(),
        onToggleMicrophone = onToggleMicrophone,
        onToggleSpeaker = onToggleSpeaker,
        onToggleCamera = onToggleCamera,
        onSwitchCamera = onRotateCamera,
        bottomBarStyle = when {
            // The branches are checked in order: a terminal reason wins over an incoming status,
            // and that wins over live. For example, an "incoming" call whose roomActive is true
            // still shows the accept/decline bar.
            terminalReason != null -> NativeCallBottomBarStyle.DISMISS_ONLY
            callState?.status == "incoming" -> NativeCallBottomBarStyle.DECISION
            live -> NativeCallBottomBarStyle.HANGUP_WITH_QUICK_ACTIONS
            else -> NativeCallBottomBarStyle.HANGUP_ONLY
        },
        onDismissTerminalReason = { onInviteOutcomeAcknowledged(); onInviteOutcomeDismissed() },
        onDecline = onDeclineIncoming,
        onAccept = onAcceptIncoming,
        callState = callState,
        onLeave = if (live) onEndCall else onCancelOutgoing,
    )
    // Size and window bounds are reported before padding is applied, so both describe the unpadded
    // screen area.
    BoxWithConstraints(
        modifier = modifier
            .background(colors.backgroundTop)
            .onSizeChanged(onSurfaceMetricsChanged)
            .onGloballyPositioned { onLocalGeometryChanged(it.boundsInWindow()) }
            .padding(ListenBondSpacing.pageHorizontal),
    ) {
        // The together reader, once the call is not ringing here: inviting, connecting or joined.
        val coReading = state.coReadingSession?.takeIf { coReadingActions != null && terminalReason == null && callState?.status != "incoming" }
        // The second null check repeats the condition inside takeIf so the compiler can smart-cast
        // coReadingActions. Otherwise the content is invoked with this box's scope.
        if (coReading != null && coReadingActions != null) {
            NativeCoReadingCallBox(
                state, coReading, coReadingActions, rtcClientBridge, rtcState, content.counterpartName, content.quickActions,
                content.onLeave, onSelectAudioRoute, onToggleMicrophone, onToggleSpeaker, onToggleCamera, onRotateCamera,
            )
        } else content(this)
        if (state.showVideoStage) {
            // Keyed on Unit inside the if, so onConnectedSurfaceDetached runs when showVideoStage
            // turns false or the screen leaves composition.
            DisposableEffect(Unit) { onDispose(onConnectedSurfaceDetached) }
            // Runs when the stage first appears and again each time roomConnected changes. It
            // reports the error only while the room is disconnected.
            LaunchedEffect(rtcState.roomConnected) { if (!rtcState.roomConnected) onSurfaceError("视频画面暂时无法显示。") }
        }
        // The overlay is drawn only outside co-reading. Its status reads "active" whenever the
        // video stage shows; otherwise it uses the raw call status, or an empty string when there
        // is no call state.
        if (coReading == null) NativeCallVideoOverlay(
            MobileShellCallOverlayState(if (state.showVideoStage) "active" else callState?.status.orEmpty(), "full", callState?.mediaMode.orEmpty(), callState?.cameraEnabled == true),
            rtcClientBridge,
        )
        Row(Modifier.align(Alignment.TopCenter)) {
            if (live) ListenBondTextAction(onClick = onMinimize) { Text("收起") }
            if (live && callState.isVideoCallExperience()) ListenBondTextAction(onClick = onRequestDegradeToAudio) { Text("切换为语音") }
            // Offers one button for each audio route that is not already selected; tapping it
            // passes that route's id.
            if (live) rtcState.audioRoutes.filterNot { it.selected }.forEach { route ->
                ListenBondTextAction(onClick = { onSelectAudioRoute(route.id) }) { Text(route.label) }
            }
            // Retry is offered only before the call is live. The acknowledge button clears the
            // media error while live and the invite error otherwise.
            if (state.actionErrorMessage != null && !live) ListenBondTextAction(onClick = { onRetryInvite() }) { Text("重试") }
            if (state.actionErrorMessage != null) ListenBondTextAction(onClick = if (live) onDismissMediaError else onDismissInviteError) { Text("知道了") }
        }
    }
}

/**
 * Checked in order: a terminal reason shows the hang-up icon even for a video call.
 */
internal fun callHeroIcon(state: NativeCallUiState): ImageVector = when {
    state.terminalReason != null -> Icons.Rounded.CallEnd
    state.callState.isVideoCallExperience() -> Icons.Rounded.Videocam
    else -> Icons.Rounded.Call
}

/**
 * The branches are checked in order, so an action error outranks everything, including a terminal
 * reason. For example, status "joined" with roomActive true and no counterpart timestamp gives
 * WAITING_FOR_COUNTERPART. progressStep is the enum ordinal, so reordering
 * NativeCallConnectionPhase changes the step numbers. busy is true only for the waiting,
 * recovering and joining phases.
 */
private fun nativeCallConnectionPresentation(state: NativeCallUiState): NativeCallConnectionPresentation {
    val callState = state.callState
    // A null or zero timestamp means the counterpart has not connected.
    val connected = (callState?.counterpartConnectedAtEpochMs ?: 0L) > 0L
    val phase = when {
        state.actionErrorMessage != null -> NativeCallConnectionPhase.ERROR
        state.terminalReason != null -> NativeCallConnectionPhase.TERMINAL
        callState?.status == "incoming" -> NativeCallConnectionPhase.INVITATION
        callState?.status == "outgoing" -> NativeCallConnectionPhase.WAITING_FOR_COUNTERPART
        callState?.status == "joined" && !state.roomActive -> NativeCallConnectionPhase.RECOVERING
        callState?.status == "joined" && connected -> NativeCallConnectionPhase.CONNECTED
        callState?.status == "joined" -> NativeCallConnectionPhase.WAITING_FOR_COUNTERPART
        else -> NativeCallConnectionPhase.JOINING
    }
    return NativeCallConnectionPresentation(
        phase = phase,
        progressStep = phase.ordinal,
        label = state.title,
        detail = state.message,
        busy = phase !in setOf(NativeCallConnectionPhase.INVITATION, NativeCallConnectionPhase.CONNECTED, NativeCallConnectionPhase.TERMINAL, NativeCallConnectionPhase.ERROR),
    )
}

/**
 * With no call state, the button flags come from a default NativeCallState. The flip button is
 * never shown as active and is enabled only while the camera is on.
 */
private fun nativeCallQuickActions(callState: NativeCallState?): List<NativeCallQuickActionModel> {
    val state = callState ?: NativeCallState()
    val video = callState.isVideoCallExperience()
    return listOfNotNull(
        NativeCallQuickActionModel(NativeCallQuickActionKey.MICROPHONE, "麦克风", Icons.Rounded.Mic, state.microphoneEnabled, true),
        NativeCallQuickActionModel(NativeCallQuickActionKey.SPEAKER, "扬声器", Icons.AutoMirrored.Rounded.VolumeUp, state.speakerEnabled, true),
        if (video) NativeCallQuickActionModel(NativeCallQuickActionKey.CAMERA, "摄像头", Icons.Rounded.Videocam, state.cameraEnabled, true) else null,
        if (video) NativeCallQuickActionModel(NativeCallQuickActionKey.FLIP_CAMERA, "翻转", Icons.Rounded.Cameraswitch, false, state.cameraEnabled) else null,
    )
}
