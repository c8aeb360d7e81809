/*
 * Hosts the AI chat route. It resolves a chat view model, collects its UI state, and collects
 * co-reading state only in solo mode. Both go to AiChatScene, with callbacks wired to the view
 * models and to an activity controller. A private effects composable handles permission-manager
 * ownership, the one-time initial load, back-gesture availability reports and voice-session
 * teardown, all gated on whether this surface is actually dispatching. A prewarm entry composes
 * the same route as an inactive surface, so none of those effects fire.
 */
package com.pelvania.mobile.chat

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.companionprobe.CompanionProbeThreadDetail
import com.pelvania.mobile.media.PermissionManager
import kotlinx.coroutines.flow.emptyFlow

@Composable
internal fun AiChatScreenRoute(
    coReadingViewModel: CoReadingViewModel,
    providedAiChatViewModel: AiChatViewModel? = null,
    providedPermissionManager: PermissionManager? = null,
    conversationMode: ChatConversationMode,
    imeVisible: Boolean = false,
    imeBottomInset: Dp = 0.dp,
    currentAccountId: String? = null,
    currentProfileName: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyProfileName: String? = null,
    counterpartyAvatarUrl: String? = null,
    showConversationSwitcher: Boolean = true,
    onSelectPairChat: () -> Unit = {},
    onOpenPrivateMediation: () -> Unit = {},
    companionProbeThreadDetail: CompanionProbeThreadDetail? = null,
    showCompanionProbeEntry: Boolean = false,
    onOpenCompanionProbe: (String, Boolean, Boolean) -> Unit = { _, _, _ -> },
    onDeclineCompanionProbe: () -> Unit = {},
    onBack: () -> Unit = {},
    onBackGestureAvailabilityChanged: (Boolean) -> Unit = {},
    isActiveSurface: Boolean = true,
    backDispatcher: MobileShellBackDispatcher? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A provided view model bypasses the store entirely. Otherwise the stored instance is looked
    // up under accountScopedViewModelKey built from "ai-chat" and currentAccountId, and created
    // with the context-based factory.
    val aiChatViewModel: AiChatViewModel = providedAiChatViewModel
        ?: viewModel(
            key = accountScopedViewModelKey("ai-chat", currentAccountId),
            factory = AiChatViewModel.factory(context),
        )
    val uiState by aiChatViewModel.state.collectAsStateWithLifecycle(initialValue = AiChatUiState())
    // Co-reading state is only observed in solo mode (no conversation switcher).
    val coReadingState by remember(coReadingViewModel, showConversationSwitcher) {
        // emptyFlow never emits, so with the switcher shown coReadingState stays the default
        // CoReadingUiState. That means soloDraft comes from a default state and soloBusy from its
        // default flags. The remember keys rebuild the flow choice when either the view model or
        // the switcher flag changes.
        if (!showConversationSwitcher) coReadingViewModel.state else emptyFlow()
    }.collectAsStateWithLifecycle(initialValue = CoReadingUiState())
    val activity = context as? ComponentActivity
    // The controller is remembered per view model, so a different view model instance gets a fresh
    // controller.
    val activityController = remember(aiChatViewModel) { AiChatRouteActivityController(aiChatViewModel) }
    var voiceRecording by remember { mutableStateOf(false) }
    var voicePressingInSession by remember { mutableStateOf(false) }
    // Any one of these five flags disables the back swipe, so the back gesture is withheld while
    // voice is recording, pressed or in a realtime session.
    val hasActiveRealtimeVoice =
        voiceRecording ||
            voicePressingInSession ||
            uiState.realtimeVoiceMode ||
            uiState.realtimeVoiceActive ||
            uiState.realtimeVoiceStarting
    AiChatRouteActivityEffects(
        controller = activityController,
        activity = activity,
        manager = providedPermissionManager,
        state = uiState,
        mode = conversationMode,
        isActiveSurface = isActiveSurface,
        backSwipeEnabled = !hasActiveRealtimeVoice,
        onBackGestureAvailabilityChanged = onBackGestureAvailabilityChanged,
    )
    // The scene is always told it is the active surface; the route's isActiveSurface only gates
    // the effects above. Back and pair-chat navigation stop any realtime voice session before
    // invoking the caller's callback.
    AiChatScene(
        state = uiState,
        isActiveSurface = true,
        backDispatcher = backDispatcher,
        currentProfileName = currentProfileName,
        currentAvatarUrl = currentAvatarUrl,
        counterpartyProfileName = counterpartyProfileName,
        counterpartyAvatarUrl = counterpartyAvatarUrl,
        onBack = {
            activityController.stopRealtimeVoiceSession()
            onBack()
        },
        onComposerChange = aiChatViewModel::updateComposerText,
        onSend = aiChatViewModel::sendText,
        onRetry = aiChatViewModel::retryFailedMessage,
        onConfirmAgentTool = { aiChatViewModel.confirmPendingAgentTool() },
        onRejectAgentTool = { aiChatViewModel.rejectPendingAgentTool() },
        onVoiceInputStateChanged = { recording, pressing ->
            voiceRecording = recording
            voicePressingInSession = pressing
        },
        onPressToTalkStart = activityController::startRealtimeVoiceSession,
        onPressToTalkEnd = activityController::stopRealtimeVoiceSession,
        onToggleSpeaker = aiChatViewModel::toggleRealtimeSpeakerphone,
        onToggleAutoRead = aiChatViewModel::toggleAutoReadReplies,
        onSelectPairChat = {
            activityController.stopRealtimeVoiceSession()
            onSelectPairChat()
        },
        soloDraft = coReadingState.snapshot?.draftCard,
        soloMode = !showConversationSwitcher,
        soloBusy = coReadingState.busy || coReadingState.launchingSoloReader,
        onStartSolo = { coReadingViewModel.createDraft(CoReadingEntrySource.SINGLE_MODE_FUNCTION) },
        onRetrySolo = { coReadingViewModel.refreshDraft() },
        onOpenSoloReader = { coReadingViewModel.startSolo() },
        onOpenPrivateMediation = onOpenPrivateMediation,
        companionProbeDetail = companionProbeThreadDetail,
        showCompanionProbeEntry = showCompanionProbeEntry,
        onOpenCompanionProbe = onOpenCompanionProbe,
        onDeclineCompanionProbe = onDeclineCompanionProbe,
        showConversationSwitcher = showConversationSwitcher,
        imeVisible = imeVisible,
        imeBottomInset = imeBottomInset,
        modifier = modifier,
    )
}

@Composable
private fun AiChatRouteActivityEffects(
    controller: AiChatRouteActivityController,
    activity: ComponentActivity?,
    manager: PermissionManager?,
    state: AiChatUiState,
    mode: ChatConversationMode,
    isActiveSurface: Boolean,
    backSwipeEnabled: Boolean,
    onBackGestureAvailabilityChanged: (Boolean) -> Unit,
) {
    val surfaceActive = LocalMobileSurfaceActive.current
    // Effects act only when both the composition-local surface flag and the caller's flag are
    // true; the prewarm path passes false, so it never dispatches.
    val isDispatchingSurface = surfaceActive && isActiveSurface
    // Keyed on the controller, so the initial load is requested at most once per controller even
    // when the load effect relaunches.
    var requestedInitialLoad by remember(controller) { mutableStateOf(false) }
    // A null manager means this composable creates and must dispose its own; a provided manager
    // stays the caller's to dispose.
    val ownsManager = manager == null
    val effectiveManager = manager
        ?: remember(activity, isDispatchingSurface) {
            // A self-created manager exists only while dispatching with a ComponentActivity.
            // Becoming inactive yields null, and because the remember is keyed, a later
            // reactivation builds a new one.
            activity?.takeIf { isDispatchingSurface }?.let(::PermissionManager)
        }
    // rememberUpdatedState lets the effects below call the latest callback without restarting when
    // the caller passes a new lambda.
    val currentBackCallback by rememberUpdatedState(onBackGestureAvailabilityChanged)

    // Runs after every successful composition, republishing the current manager, or null, to the
    // controller.
    SideEffect {
        controller.permissionManager = effectiveManager
    }
    DisposableEffect(effectiveManager, ownsManager) {
        onDispose {
            // The identity check clears the controller only if it still points at this manager,
            // leaving any other assigned manager in place.
            if (controller.permissionManager === effectiveManager) {
                controller.permissionManager = null
            }
            if (ownsManager) {
                effectiveManager?.dispose()
            }
        }
    }
    // Relaunches when mode or dispatching changes, and reads the state captured at launch. Loading
    // is requested only in AI mode, on a dispatching surface, once, and only while the state is
    // still empty.
    LaunchedEffect(mode, isDispatchingSurface) {
        if (
            isDispatchingSurface &&
            !requestedInitialLoad &&
            mode == ChatConversationMode.AI &&
            state.shouldBootstrapAiChatRoute()
        ) {
            // The flag is set before load() so a relaunch triggered by the resulting state changes
            // cannot request it again.
            requestedInitialLoad = true
            controller.load()
        }
    }
    LaunchedEffect(isDispatchingSurface, backSwipeEnabled) {
        // Reports true only when dispatching with no voice activity. For example, starting
        // press-to-talk turns backSwipeEnabled false, which relaunches this effect and reports
        // false.
        currentBackCallback(isDispatchingSurface && backSwipeEnabled)
    }
    DisposableEffect(isDispatchingSurface) {
        onDispose {
            // When dispatching flips or the route leaves composition, back gestures are reported
            // unavailable. A voice session is stopped only if this instance had been dispatching.
            currentBackCallback(false)
            if (isDispatchingSurface) {
                controller.stopRealtimeVoiceSession()
            }
        }
    }
}

/**
 * Composes the full route as an inactive surface with a caller-supplied view model. It creates no
 * permission manager, triggers no load and reports nothing about back gestures.
 */
@Composable
internal fun AiChatRoutePrewarm(
    coReadingViewModel: CoReadingViewModel,
    providedAiChatViewModel: AiChatViewModel,
    currentAccountId: String?,
    showConversationSwitcher: Boolean,
    modifier: Modifier = Modifier,
) {
    AiChatScreenRoute(
        coReadingViewModel = coReadingViewModel,
        providedAiChatViewModel = providedAiChatViewModel,
        providedPermissionManager = null,
        conversationMode = ChatConversationMode.AI,
        currentAccountId = currentAccountId,
        showConversationSwitcher = showConversationSwitcher,
        onBack = {},
        onBackGestureAvailabilityChanged = {},
        isActiveSurface = false,
        backDispatcher = null,
        modifier = modifier,
    )
}

private fun AiChatUiState.shouldBootstrapAiChatRoute(): Boolean =
    !busy && conversationId.isBlank() && items.isEmpty() && errorMessage == null
