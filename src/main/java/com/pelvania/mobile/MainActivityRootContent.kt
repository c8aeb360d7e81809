/*
 * Picks the root screen for the main activity from the shell's current destination and routes
 * every screen callback to a method on the activity or one of its view models. Content reads the
 * destination. Auth and onboarding go to the auth gate. Adoption goes to the adoption screen, but
 * only when a session snapshot exists. Any other destination goes to renderShell, which stacks the
 * app shell, the call screen and a predictive-back handler for calls. The State fields are read
 * through .value, so each read sees the latest value. The session snapshot and call nonce stay
 * fixed for the instance's lifetime.
 */
package com.pelvania.mobile

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.MobileAppShell
import com.pelvania.mobile.app.MobileAppShellState
import com.pelvania.mobile.app.MobileRootDestination
import com.pelvania.mobile.app.RelationshipRetentionState
import com.pelvania.mobile.auth.AuthSessionViewState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.call.NativeCallScreen
import com.pelvania.mobile.call.NativeCallUiState
import com.pelvania.mobile.debug.NativeDebugSession
import com.pelvania.mobile.onboarding.PelvaniaAdoptionScreen
import com.pelvania.mobile.push.PelvaniaNotificationCoordinator
import com.pelvania.mobile.ui.NativeAuthGateApp

/**
 * Holds the inputs for one composition of the activity's root UI. Callbacks capture
 * currentNativeAuthSession and callRefreshNonce as plain values, so a new session or nonce needs a
 * new instance. The State-backed fields are read during composition and inside callbacks, so those
 * reads track updates without rebuilding this object.
 */
internal class MainActivityRootContent(
    private val activity: MainActivity,
    private val currentNativeAuthSession: NativeAuthSessionSnapshot?,
    private val shellState: State<MobileAppShellState>,
    private val authState: State<AuthSessionViewState>,
    private val notificationCoordinator: PelvaniaNotificationCoordinator,
    private val callRefreshNonce: Long,
    private val callState: State<NativeCallUiState>,
    private val relationshipRetentionState: State<RelationshipRetentionState>,
) {
    /**
     * Reading shellState.value here subscribes the composition to it, so a change of destination
     * recomposes and swaps the whole branch.
     */
    @Composable
    fun Content() {
        // Runs before the destination switch, so it is composed for every destination, including
        // an adoption destination that renders nothing.
        ListenBondSystemBars()
        // Auth and onboarding share the auth gate; adoption needs a session; everything else is the shell.
        when {
            // The when branches are checked in order and the first match wins. Any destination
            // other than AUTH, ONBOARDING or ADOPTION falls through to the shell.
            shellState.value.destination == MobileRootDestination.AUTH ||
                shellState.value.destination == MobileRootDestination.ONBOARDING -> NativeAuthGateApp(
                runtimeConfig = activity.runtimeConfigProvider.read(),
                mode = authState.value.mode,
                onNicknameChange = activity.authSessionViewModel::updateNickname,
                nativeSession = currentNativeAuthSession,
                authNotice = authState.value.noticeMessage,
                profileHydrationState = authState.value.profileHydrationState,
                profileHydrationError = authState.value.profileHydrationErrorMessage,
                onNicknameCommit = activity.authSessionViewModel::commitNickname,
                onRequestProfilePrefill = { accountId, nickname, gender ->
                    activity.requestProfilePrefillPermission(accountId, nickname, gender)
                },
                onRequestAvatarPick = { accountId, source, cropMode ->
                    activity.requestAvatarPick(accountId, source, cropMode)
                },
                onHydrateNativeProfile = { accountId, nickname, gender, avatarUrl ->
                    activity.hydrateNativeProfile(accountId, nickname, gender, avatarUrl)
                },
                onManualProfileAction = { accountId, action, nickname, gender ->
                    activity.openWechatProfileEdit(accountId, action, nickname, gender)
                },
                onCompleteNewAccountRegistration = { accountId, nickname, gender, avatarUrl, privacyAccepted ->
                    activity.completeNewAccountRegistration(accountId, nickname, gender, avatarUrl, privacyAccepted)
                },
                onPickAvatarImage = { imageUri ->
                    activity.pickAvatarImage(imageUri)
                },
                onFinishManualProfile = { accountId, nickname, gender, avatarUrl, birthday, privacyAccepted ->
                    activity.completeManualProfileEntry(accountId, nickname, gender, avatarUrl, birthday, privacyAccepted)
                },
                onRetryProfileHydration = { activity.retryNativeAuthLoad() },
                onUploadAvatar = { accountId, imageUri ->
                    activity.uploadAvatar(accountId, imageUri)
                },
                onSubmitProfile = { accountId, nickname, gender, avatarUrl, birthday ->
                    activity.submitProfile(accountId, nickname, gender, avatarUrl, birthday)
                },
                permissionState = null,
                activity = activity,
            )
            // Copying the snapshot into a local lets the null check smart-cast it, and the
            // onActivated lambda captures that same non-null value.
            shellState.value.destination == MobileRootDestination.ADOPTION -> {
                val snapshot = currentNativeAuthSession
                // With no session snapshot this branch composes nothing, so the adoption
                // destination shows an empty screen until the destination or session changes.
                if (snapshot != null) {
                    // onActivated ignores its three arguments and reopens the authenticated shell
                    // with the captured snapshot. It passes allowActiveCallRecovery = true, so a
                    // call in progress may be picked up again after adoption.
                    PelvaniaAdoptionScreen(
                        accountId = snapshot.accountId,
                        gender = snapshot.gender,
                        fatalError = if (NativeDebugSession.isDebugSession(snapshot)) {
                            // A debug session gets no fatal error. Any other session gets the
                            // fixed message shown in the else branch.
                            null
                        } else {
                            "账号资料已完成。宠物设置服务尚未发布并开放，暂时无法进入聆伴。你的登录状态已保留。"
                        },
                        onActivated = { _, _, _ ->
                            activity.openNativeAuthenticatedShell(snapshot, allowActiveCallRecovery = true)
                        },
                    )
                }
            }
            else -> renderShell(snapshot = currentNativeAuthSession)
        }
    }

    /**
     * The snapshot may be null here because the else branch passes currentNativeAuthSession
     * unchecked. Call actions below forward that possibly null snapshot to the activity as is.
     */
    @Composable
    private fun renderShell(snapshot: NativeAuthSessionSnapshot?) {
        // Both children fill the Box, and the later child draws on top of the earlier one. The
        // call screen therefore overlays the shell rather than replacing it.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // onSliderToMain and onLoadEndedRelationshipIdentity read their state when invoked.
            // The ended-relationship loader uses the activity's active shell session, not the
            // snapshot parameter, and throws IllegalStateException when there is none.
            // comfortVoucherResponseSurface is null when the application is not a
            // PelvaniaApplication.
            MobileAppShell(
                state = shellState.value,
                currentSession = snapshot,
                selfCallActive = callState.value.shouldPresent,
                onSliderToMain = { progress -> activity.updateWorkshopSlider(shellState.value, progress) },
                chatUnreadCount = activity.chatUnreadCount,
                onWorkshopTransitionFinished = activity::finishWorkshopSliderTransition,
                onOpenConversation = { conversationId -> activity.openConversation(conversationId) },
                onLoadEndedRelationshipIdentity = { relationshipId ->
                    val currentSession = activity.activeShellSession()
                        ?: throw IllegalStateException("登录后才能恢复关系收口状态。")
                    activity.relationshipClosureRepository.readEndedRelationshipIdentity(currentSession, relationshipId)
                },
                relationshipRetentionState = relationshipRetentionState.value,
                onCloseRelationshipRetention = activity::closeRelationshipRetentionPreview,
                onEnableRelationshipRetention = { enabled -> activity.enableRelationshipRetention(enabled) },
                callRefreshNonce = callRefreshNonce,
                onOpenProfileEditNameDecision = { currentName, suggestedName ->
                    activity.openProfileEditNameDecision(currentName, suggestedName)
                },
                onSaveProfileEditName = { name, onSaved -> activity.saveProfileEditName(name, onSaved) },
                onRtcEvent = { event, callId, payload -> activity.handleRtcClientEvent(event, callId, payload) },
                onHistoryPlayRemoteMarker = { messageId, markerId, audioUrl ->
                    activity.playHistoryRemoteMarker(messageId, markerId, audioUrl)
                },
                callPermissionManager = activity.callPermissionManager,
                onHistoryStopRemoteAudio = activity::stopHistoryRemoteAudio,
                activeSurface = null,
                onRetryChatGeneration = activity.mobileAppShellViewModel::retryChatGeneration,
                onSendChatMessage = { message -> activity.handleBrewerySend(message) },
                onChatUiEvent = activity::handleChatUiEvent,
                snapshotRequests = activity.mobileChatRefreshCoordinator.requests,
                refreshCoordinator = activity.mobileChatRefreshCoordinator,
                decisionWheelAnimationRequests = notificationCoordinator.decisionWheelAnimationRequests,
                comfortVoucherEvents = notificationCoordinator.comfortVoucherEvents,
                comfortVoucherResponseSurface = (activity.application as? PelvaniaApplication)
                    ?.comfortVoucherResponseCoordinator,
                moodNativeCommands = null,
                coReadingRecorder = activity.coReadingRecorder,
                coReadingDraftStore = activity.coReadingDraftStore,
                onLogoutRequested = LogoutNativeAuthSession(activity),
                onClearPastRelationshipRecords = ClearPastRelationshipRecordsReference(activity),
                onRelationshipMirrorChanged = RelationshipMirrorStateAction(activity),
                onSelectTab = ShellTabSelectAction(activity, shellState),
                onNavigationRequestCommitted = PushNavigationRequestLambda(activity),
                onNavigationRequestRejected = RejectedPushNavigationAction(activity),
                onStartVoiceCall = RequestVoiceCallPermissionLambda(activity),
                onStartVideoCall = RequestVideoCallPermissionLambda(activity),
                onStartTogetherCoReading = PresentCoReadingInviteLambda(activity),
                modifier = Modifier.fillMaxSize(),
            )
            // The call screen is composed whenever the shell is shown; what it displays is driven
            // by callState. onInviteOutcomeOpened reads callState.value when invoked, so it passes
            // the state at tap time rather than at composition time.
            NativeCallScreen(
                state = callState.value,
                onInviteOutcomeOpened = { activity.openCallInviteOutcome(snapshot, callState.value) },
                onAcceptIncoming = { activity.acceptIncomingCall(snapshot) },
                onDeclineIncoming = { activity.declineIncomingCall(snapshot) },
                onCancelOutgoing = { activity.cancelOutgoingCall(snapshot) },
                onEndCall = { activity.endActiveCall(snapshot) },
                onToggleMicrophone = ToggleMicrophone(activity.nativeCallViewModel),
                onToggleSpeaker = ToggleSpeaker(activity.nativeCallViewModel),
                onToggleCamera = CameraPermissionAction(activity, callState),
                onSelectAudioRoute = SelectAudioRoute(activity.nativeCallViewModel),
                onRotateCamera = SwitchCamera(activity.nativeCallViewModel),
                onRequestDegradeToAudio = activity.nativeCallViewModel::requestDegradeToAudio,
                onDismissInviteError = activity.nativeCallViewModel::clearInviteError,
                onConnectedSurfaceDetached = activity.nativeCallViewModel::reportConnectedSurfaceDetached,
                onSurfaceError = activity.nativeCallViewModel::reportMediaError,
                onInviteOutcomeDismissed = ClearTerminalReason(activity.nativeCallViewModel),
                onInviteOutcomeAcknowledged = activity.nativeCallViewModel::acknowledgeInviteOutcome,
                onRetryInvite = activity.nativeCallViewModel::retryInvite,
                requestBackgroundVisibilityPip = { activity.requestPictureInPictureForCoverage() },
                requestBackgroundHangupPip = { activity.requestPictureInPictureForActiveVoip() },
                onMinimize = { activity.minimizeInCallToFindBond() },
                onLocalGeometryChanged = { geometry -> activity.reportLocalGeometry(geometry) },
                onDismissMediaError = activity.nativeCallViewModel::clearMediaError,
                onSurfaceMetricsChanged = { metrics -> activity.reportCallSurfaceMetrics(metrics) },
                rtcClientBridge = activity.rtcClientBridge,
                modifier = Modifier.fillMaxSize(),
                coReadingActions = activity.nativeCallViewModel,
            )
            // The handler is enabled only while the call UI should be presented. Otherwise back
            // gestures go to other handlers, such as the shell's navigation.
            PredictiveBackHandler(enabled = callState.value.shouldPresent) { events ->
                val outcome = callState.value.predictiveBackOutcome()
                events.collect { /* Progress events are drained; the call reacts only once the gesture completes. */ }
                // This runs only after the progress flow completes normally. If the user cancels
                // the gesture, collect throws a CancellationException and none of these actions
                // runs.
                when (outcome) {
                    // Each outcome maps to exactly one action. The first three go straight to the
                    // call view model, skipping the activity wrappers used by the on-screen
                    // buttons.
                    PredictiveBackOutcome.DegradeToAudio -> activity.nativeCallViewModel.requestDegradeToAudio()
                    PredictiveBackOutcome.Cancel -> activity.nativeCallViewModel.cancelOutgoing()
                    PredictiveBackOutcome.Decline -> activity.nativeCallViewModel.declineIncoming()
                    // Passes the session snapshot, unlike the onMinimize button callback above,
                    // which calls the activity's overload with no arguments.
                    PredictiveBackOutcome.HangUpOrMinimize -> activity.minimizeInCallToFindBond(snapshot)
                    // The back gesture is still consumed here because the handler is enabled, so
                    // None swallows the back press without any effect on the call.
                    PredictiveBackOutcome.None -> Unit
                }
            }
        }
    }
}
