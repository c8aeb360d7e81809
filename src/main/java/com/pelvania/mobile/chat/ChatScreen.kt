/*
 * Renders the pair chat thread, its composer and its tool panel. It collects ChatViewModel and
 * CoReadingViewModel state and turns it into display rows for a LazyColumn. Effects keyed on the
 * list state keep the thread pinned to its newest row, request older history, prefetch media for
 * the visible range and carry out jump-to-message requests. Voice notes pass from a press through
 * a microphone permission check to the recorder, and a release that comes before recording has
 * started is stored and replayed once it has. The composer, the tool panel and the focus effect
 * share three pieces of state: the pinned flag, a pending-focus flag and a reserved height that
 * stands in for the panel. ChatComposer itself holds no state and only reports taps.
 */
package com.pelvania.mobile.chat

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors
import androidx.core.content.ContextCompat
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.records.AndroidLifeScreenVoiceRecorder
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * One constant sizes the docked tool panel and is also handed to the list content and to the
 * input-activation handler, so all three agree on the panel's height.
 */
private val PairToolPanelDockHeight = 236.dp
/**
 * How long a jumped-to message stays highlighted, in milliseconds.
 */
private const val JumpHighlightMs = 1_600L

/**
 * The pair chat: the thread with its cards, the selection bar, the composer with its tool panel,
 * and the quiz and media overlays. Everything it does goes through [viewModel].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatScreen(
    viewModel: ChatViewModel,
    coReadingViewModel: CoReadingViewModel,
    currentProfileName: String,
    currentAvatarUrl: String?,
    counterpartyProfileName: String,
    counterpartyAvatarUrl: String?,
    modifier: Modifier = Modifier,
    isActiveSurface: Boolean = true,
    onOpenCoReadingRecord: (String) -> Unit = {},
    onOpenPelvaniaContract: (String, String) -> Unit = { _, _ -> },
    onStartTogetherCoReading: (String, NativeCoReadingSession) -> Unit = { _, _ -> },
    sessionScopeKey: String = "",
    onStartVoiceCall: () -> Unit = {},
    onStartVideoCall: () -> Unit = {},
    onOpenAiChat: () -> Unit = {},
) {
    // Each new ChatViewModel state recomposes the screen. The long-running effects below instead
    // read the latest values through holders or viewModel.state.value.
    val state by viewModel.state.collectAsState()
    val coReadingState by coReadingViewModel.state.collectAsState()
    val context = LocalContext.current
    val haptics: HapticFeedback = LocalHapticFeedback.current
    val clipboardManager = LocalClipboardManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val colors = rememberListenBondColors()
    // Attached to the text field in ChatComposer; only the focus effect requests focus through it.
    val composerFocusRequester = remember { FocusRequester() }
    val voicePlaybackController = rememberChatVoicePlaybackController()
    val listState = rememberLazyListState()

    // Screen-local state is kept as MutableState holders rather than delegated values because the
    // action and handler classes below are given the holder itself and write to it.
    val expandedMessageMenuKey = remember { mutableStateOf<String?>(null) }
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    val menuExpanded = remember { mutableStateOf(false) }
    val voiceMode = remember { mutableStateOf(false) }
    // Starts true so the first rows land at the bottom. The scroll-settle collector and sending a
    // text update it.
    val keepConversationBottomPinned = remember { mutableStateOf(true) }
    val pendingComposerFocusRequest = remember { mutableStateOf(false) }
    // Null means nothing is reserved. Otherwise a box of this height stands under the composer
    // while the panel is closed, until the focus effect clears it.
    val keyboardSwapReserveHeight = remember { mutableStateOf<Dp?>(null) }
    val mediaPreviewRequest = remember { mutableStateOf<ChatMediaPreviewRequest?>(null) }
    // Stays false until the first non-empty list has been scrolled to its end. It forces that
    // first scroll even when the thread is unpinned, and it is handed to the older-history
    // trigger.
    val initialConversationPositioned = remember { mutableStateOf(false) }
    val interactionBubbleCenters = remember { mutableStateMapOf<String, Offset>() }
    val decisionWheelAnimationStartedAtMsByKey = remember { mutableStateMapOf<String, Long>() }
    val playedDecisionWheelAnimationKeys = remember { mutableStateMapOf<String, Boolean>() }
    val activeInteractionScenes = remember { mutableStateOf(emptyList<ActiveInteractionScene>()) }
    // A counter handed to both interaction handlers together with the active scene list.
    val nextInteractionEffectId = remember { mutableLongStateOf(0L) }
    // voiceBusy is set when a start begins and voiceRecording marks a running recording; the
    // permission and finish actions also write both.
    val voiceBusy = remember { mutableStateOf(false) }
    val cooldownChoice = remember { mutableStateOf(false) }
    val voiceRecording = remember { mutableStateOf(false) }
    val voicePressing = remember { mutableStateOf(false) }
    val voiceCancelling = remember { mutableStateOf(false) }
    val voiceDragOffsetX = remember { mutableStateOf(0f) }
    val voiceDragOffsetY = remember { mutableStateOf(0f) }
    // Null means no early release is waiting. True or false is a release that arrived before
    // recording began, recording whether it was a cancel.
    val pendingVoiceFinishCancelled = remember { mutableStateOf<Boolean?>(null) }
    val voiceHudLayoutInfo = remember { mutableStateOf<VoiceHudLayoutInfo?>(null) }
    // A callback waiting for the system permission dialog; it is set only when permission was
    // missing at press time.
    val voicePermissionResult = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    // Created once with the application context and reused for every voice note on this screen.
    val recorder = remember { AndroidLifeScreenVoiceRecorder(context.applicationContext) }
    val coroutineScope = rememberCoroutineScope()

    // Rows are rebuilt only when the items or the current account change, not on every state
    // update.
    val displayRows = remember(state.items, state.currentAccountId) {
        buildPairChatDisplayRows(state.items, state.currentAccountId)
    }
    // The LaunchedEffect(listState) collectors below start once and never restart. They read these
    // holders to see the current rows, surface flag, history flags and loader rather than the
    // values captured at launch.
    val latestDisplayRows = rememberUpdatedState(displayRows)
    val latestChatSurfaceActive = rememberUpdatedState(isActiveSurface)
    val latestHistoryLoading = rememberUpdatedState(state.historyLoading)
    val latestHasMoreHistory = rememberUpdatedState(state.hasMoreHistory)
    val latestLoadOlderMessages = rememberUpdatedState<() -> Unit> { viewModel.loadOlderMessages() }

    // Reports the flag to the view model each time it changes. onDispose does nothing, so leaving
    // composition sends no final inactive call.
    DisposableEffect(isActiveSurface) {
        viewModel.setRealtimeSurfaceActive(isActiveSurface)
        onDispose { }
    }

    // New rows keep the thread at its newest message while it is pinned there.
    LaunchedEffect(displayRows.size) {
        // Keyed on the row count, so edits that keep the count do not scroll. For example, 30 rows
        // arriving on first load scroll to index 29, while a new message that comes in as the user
        // reads older rows (unpinned) leaves the position alone.
        if (displayRows.isNotEmpty() && (keepConversationBottomPinned.value || !initialConversationPositioned.value)) {
            listState.scrollToItem(displayRows.lastIndex)
            initialConversationPositioned.value = true
        }
    }
    LaunchedEffect(listState) {
        // Once a scroll settles, the thread is pinned exactly when it cannot scroll further toward
        // the end. Dragging up unpins it, and returning to the bottom pins it again.
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
            if (!scrolling) keepConversationBottomPinned.value = !listState.canScrollForward
        }
    }
    LaunchedEffect(listState) {
        // Index, offset and scrolling flag are emitted as one triple, so the older-history trigger
        // sees a change in any of them.
        snapshotFlow {
            Triple(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, listState.isScrollInProgress)
        }.collect(
            PairChatOlderHistoryTrigger(initialConversationPositioned, latestHistoryLoading, latestHasMoreHistory, latestLoadOlderMessages),
        )
    }
    LaunchedEffect(listState) {
        val visibleRange = snapshotFlow {
            // The first and last visible item indices, or null before anything is laid out.
            listState.layoutInfo.visibleItemsInfo.takeIf { it.isNotEmpty() }?.let { it.first().index to it.last().index }
        }
        // collectLatest cancels a prefetch still running when the visible range changes. The
        // prefetch reads the view model's state at call time rather than the composed snapshot.
        VisibleRangePrefetchFlow(visibleRange, latestDisplayRows).collectLatest { targets ->
            prefetchChatMediaForList(latestChatSurfaceActive.value, viewModel.state.value, context.applicationContext, targets)
        }
    }
    // A jump scrolls to the row covering the message, lights it up for a moment, then lets go.
    LaunchedEffect(state.pendingJumpMessageId, displayRows) {
        val messageId = state.pendingJumpMessageId ?: return@LaunchedEffect
        // A display row may cover several messages, so the match is by membership. When no row
        // holds the message yet the effect stops; it runs again when displayRows changes, so the
        // jump happens once the message has loaded.
        val index = displayRows.indexOfFirst { messageId in it.coveredMessageIds }
        if (index < 0) return@LaunchedEffect
        val emptyStateOffset = if (state.items.isEmpty()) 1 else 0
        listState.animateScrollToItem(index + emptyStateOffset)
        highlightedMessageId.value = messageId
        // The pending jump is consumed only after the scroll animation finishes.
        viewModel.consumeJumpToMessage(messageId)
        delay(JumpHighlightMs)
        // The highlight is cleared only if no later jump has replaced it in the meantime.
        if (highlightedMessageId.value == messageId) highlightedMessageId.value = null
    }
    LaunchedEffect(state.panelOpen, pendingComposerFocusRequest.value) {
        // Focus is held back while the panel is open. Once the panel closes, the pending request
        // clears the reserved height, focuses the field and shows the keyboard.
        if (!state.panelOpen && pendingComposerFocusRequest.value) {
            pendingComposerFocusRequest.value = false
            keyboardSwapReserveHeight.value = null
            // requestFocus throws when the requester is not attached to a node, which is the case
            // while voice or selection mode hides the text field.
            runCatching { composerFocusRequester.requestFocus() }
            keyboardController?.show()
        }
    }

    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        ChatScreenMediaSelectionResult(latestChatSurfaceActive, viewModel)(readChatMediaDraft(context, uri))
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val draft = runCatching {
            bitmap?.let {
                val bytes = ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.JPEG, 90, out) }.toByteArray()
                ChatOutgoingMediaDraft(kind = "image", mimeType = "image/jpeg", bytes = bytes, fileName = "camera.jpg", source = "camera")
            }
        }
        ChatScreenCameraSelectionResult(latestChatSurfaceActive, viewModel)(draft)
    }

    val requestThreadRecovery = RequestThreadRecoveryAction(state) { viewModel.restoreLastThread() }
    // Runs the stored callback once and then clears it, so a later dialog result cannot reach a
    // stale callback.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voicePermissionResult.value?.invoke(granted)
        voicePermissionResult.value = null
    }
    // A hold starts recording once the microphone is allowed; a release before that is kept and
    // finishes the recording as soon as it has started.
    val startVoiceRecording = VoiceStartAction(state, requestThreadRecovery) {
        // A second press while a start is pending or a recording runs is ignored. Busy is set
        // before the permission check, so presses during the dialog are ignored too.
        if (voiceBusy.value || voiceRecording.value) return@VoiceStartAction
        voiceBusy.value = true
        // Drops any release recorded by an earlier attempt.
        pendingVoiceFinishCancelled.value = null
        val hadMicrophonePermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val onPermission = StartVoiceNotePermissionResult(
            latestChatSurfaceActive, viewModel, hadMicrophonePermission, coroutineScope, voiceBusy, voiceRecording,
            pendingVoiceFinishCancelled, recorder,
        )
        // With permission already granted, the handler runs at once. Otherwise it is parked in
        // voicePermissionResult and the system dialog's result calls it.
        if (hadMicrophonePermission) {
            onPermission(true)
        } else {
            voicePermissionResult.value = onPermission
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // If a recording is running, a coroutine cancels or sends it. If a start is still in progress,
    // the release is stored for the effect below. Otherwise the release is dropped.
    val finishVoiceRecording: (Boolean) -> Unit = { cancelled ->
        if (voiceRecording.value) {
            coroutineScope.launch {
                if (cancelled) {
                    FinishVoiceCancelAction(voiceBusy, recorder, voiceRecording)()
                } else {
                    FinishVoiceSendAction(latestChatSurfaceActive, viewModel, cancelled, voiceBusy, recorder, voiceRecording)()
                }
            }
        } else if (voiceBusy.value) {
            pendingVoiceFinishCancelled.value = cancelled
        }
    }
    // For example, a press followed by a release while the recorder is still starting stores
    // false. When voiceRecording turns true, this effect clears the stored value and calls
    // finishVoiceRecording(false), which takes the send path.
    LaunchedEffect(voiceRecording.value) {
        val cancelled = pendingVoiceFinishCancelled.value
        if (voiceRecording.value && cancelled != null) {
            pendingVoiceFinishCancelled.value = null
            finishVoiceRecording(cancelled)
        }
    }
    LaunchedEffect(voicePressing.value) { clearVoiceHudLayoutWhenHidden(voicePressing.value, voiceHudLayoutInfo) }
    val defaultInteractionCenter = Offset.Zero
    // remember(haptics) keeps the handler objects across recompositions and rebuilds them only if
    // the haptics instance changes. They hold the state holders, not their values, so they still
    // see later writes.
    val handleSendPartnerInteraction = remember(haptics) {
        HandleSendPartnerInteractionAction(
            haptics,
            defaultInteractionCenter,
            { type, source -> viewModel.sendPartnerInteraction(type, source) },
            nextInteractionEffectId,
            activeInteractionScenes,
        )
    }
    // This path always sends a MISS interaction with the avatar single-tap source.
    val handleSendPelvaniaInteraction = remember(haptics) {
        HandleSendPelvaniaInteractionAction(haptics, defaultInteractionCenter, {
            viewModel.sendPartnerInteraction(PairChatInteractionType.MISS, PairChatInteractionSource.AVATAR_SINGLE_TAP)
        }, nextInteractionEffectId, activeInteractionScenes)
    }
    // Applied to each co-reading job. When the job completes, whether normally, with an error or
    // by cancellation, the active thread is refreshed silently.
    val refreshAfterCoReadingMutation: kotlinx.coroutines.Job.() -> Unit = {
        invokeOnCompletion { viewModel.refreshActiveThreadSilently(true) {} }
    }
    // Cooldown also sets cooldownChoice, which ChatViewModelPrompts receives. The camera is
    // launched with null because the preview contract takes no input.
    val onToolAction = ToolActionHandler(
        onOpenPelvaniaStickers = { viewModel.openPelvaniaMenu() },
        onClosePanel = { viewModel.closeToolPanels() },
        onOpenCamera = { takePicture.launch(null) },
        onPickMedia = { pickMedia.launch("*/*") },
        onOpenCallMenu = { viewModel.openCallMenu() },
        onOpenCoReading = { viewModel.runPelvaniaCommand(PairChatPelvaniaCommand.CO_READING) },
        onRunTodayTopic = { viewModel.runPelvaniaCommand(PairChatPelvaniaCommand.TODAY_TOPIC) },
        onRunMediate = { viewModel.runPelvaniaCommand(PairChatPelvaniaCommand.MEDIATE) },
        onRunCooldown = { viewModel.runPelvaniaCommand(PairChatPelvaniaCommand.COOLDOWN); cooldownChoice.value = true },
        onStartDecisionWheel = { viewModel.createDecisionWheel() },
        onRunTacitQuiz = { viewModel.createTacitQuiz(null) },
        onStartVoiceCall = onStartVoiceCall,
        onStartVideoCall = onStartVideoCall,
        keepConversationBottomPinnedState = keepConversationBottomPinned,
        keyboardSwapReserveHeightState = keyboardSwapReserveHeight,
    )

    // Rebuilt on each recomposition from the current state and handed to the LazyColumn as its
    // content; null avatar URLs become empty strings.
    val listContent = PairChatLazyColumnContent(
        state = state,
        coReadingState = coReadingState,
        displayRows = displayRows,
        currentProfileName = currentProfileName,
        currentAvatarUrl = currentAvatarUrl.orEmpty(),
        counterpartyProfileName = counterpartyProfileName,
        sharedCounterpartyProfileName = counterpartyProfileName,
        counterpartyAvatarUrl = counterpartyAvatarUrl.orEmpty(),
        decisionWheelAnimationStartedAtMsByKey = decisionWheelAnimationStartedAtMsByKey,
        playedDecisionWheelAnimationKeys = playedDecisionWheelAnimationKeys,
        context = context,
        voicePlaybackController = voicePlaybackController,
        jumpToMessage = viewModel::requestJumpToMessage,
        handleSendPartnerInteraction = handleSendPartnerInteraction,
        handleSendPelvaniaInteraction = handleSendPelvaniaInteraction,
        onRefreshTimelineTodayTopic = { card -> card.cardId?.let(viewModel::refreshTodayTopicCard) },
        onRefreshTimelineCoReading = { card -> coReadingViewModel.refreshDraft(card.cardId).refreshAfterCoReadingMutation() },
        onStartTimelineSoloCoReading = { card -> coReadingViewModel.startSolo(card.cardId, null).refreshAfterCoReadingMutation() },
        onStartTimelineReadToPartnerCoReading = { card ->
            coReadingViewModel.startReadToPartner(card.cardId, null).refreshAfterCoReadingMutation()
        },
        onStartTimelineTogetherCoReading = { card ->
            ChatScreenStartTogetherAction(refreshAfterCoReadingMutation, card, coReadingViewModel, onStartTogetherCoReading, sessionScopeKey)()
        },
        onOpenTacitQuiz = { card -> viewModel.openTacitQuiz(card) },
        onOpenCoReadingRecord = onOpenCoReadingRecord,
        onOpenPelvaniaContract = onOpenPelvaniaContract,
        expandedMessageMenuKey = expandedMessageMenuKey,
        highlightedMessageId = highlightedMessageId,
        onRetryMessage = { viewModel.retryFailedMessage(it) },
        onCancelPendingMedia = { viewModel.cancelPendingMedia(it) },
        haptics = haptics,
        menuExpanded = menuExpanded,
        onToggleMessageSelection = viewModel::toggleMessageSelection,
        onSetComposerQuote = viewModel::setComposerQuote,
        toolPanelDockHeight = PairToolPanelDockHeight,
        onClosePanel = viewModel::closeToolPanels,
        composerFocusRequester = composerFocusRequester,
        keyboardController = keyboardController,
        voiceMode = voiceMode,
        keepConversationBottomPinned = keepConversationBottomPinned,
        pendingComposerFocusRequest = pendingComposerFocusRequest,
        keyboardSwapReserveHeight = keyboardSwapReserveHeight,
        onRecallMessage = { viewModel.recallMessage(it) },
        onDeleteMessageLocally = { viewModel.deleteMessageLocally(it) },
        onSaveMessageAsFavorite = { viewModel.saveMessageAsFavorite(it) },
        onSaveMessageAsNote = { viewModel.saveMessageAsNote(it) },
        onEnterSelectionMode = viewModel::enterSelectionMode,
        clipboardManager = clipboardManager,
        mediaPreviewRequest = mediaPreviewRequest,
        interactionBubbleCenters = interactionBubbleCenters,
        onDismissPelvaniaCard = viewModel::dismissPelvaniaCard,
        onRejectPelvaniaCard = { viewModel.rejectPelvaniaCard(it) },
        onApplyPelvaniaCard = { viewModel.confirmPelvaniaCard(it) },
    )

    // The interaction overlay is drawn after the column in this Box, so it sits on top of the
    // whole screen.
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(colors.chatSceneBottom).testTag("pair_chat_screen")) {
            // Switches to the AI chat with the pet, as AiHeader's chip switches back.
            Row(Modifier.fillMaxWidth().padding(ListenBondSpacing.sm), horizontalArrangement = Arrangement.End) {
                AiActionChip("聆伴", Icons.Rounded.Pets, true, false, onOpenAiChat)
            }
            // weight(1f) gives the list all the height left over by the header, message line,
            // composer and panel.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().weight(1f).testTag("pair_chat_list"),
                content = listContent,
            )
            (state.errorMessage ?: state.infoMessage)?.let { message ->
                Text(
                    text = message,
                    color = if (state.errorMessage != null) colors.danger else colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.xs),
                )
            }
            // Selection mode replaces the voice HUD, composer and panel. Every action except
            // cancel is disabled while nothing is selected.
            if (state.selectionMode) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(colors.chatChrome).padding(ListenBondSpacing.sm),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    TextButton(onClick = viewModel::exitSelectionMode) { Text("取消") }
                    Text(text = "已选 ${state.selectedMessageKeys.size} 条", color = colors.textPrimary, modifier = Modifier.padding(top = ListenBondSpacing.lg))
                    TextButton(onClick = { viewModel.saveSelectedMessagesAsFavorite() }, enabled = state.selectedMessageKeys.isNotEmpty()) { Text("收藏") }
                    TextButton(onClick = { viewModel.saveSelectedMessagesAsNote() }, enabled = state.selectedMessageKeys.isNotEmpty()) { Text("小记") }
                    TextButton(onClick = { viewModel.deleteSelectedMessagesLocally() }, enabled = state.selectedMessageKeys.isNotEmpty()) {
                        Text("删除", color = colors.danger)
                    }
                }
            } else {
                // The HUD reports its rectangle in window coordinates into voiceHudLayoutInfo.
                // That is the same holder PairChatVoiceZoneEvaluator is built from for the
                // button's cancel check.
                if (voicePressing.value) {
                    // Created once, without a key, for as long as the HUD stays shown.
                    val onHudLayout = remember { VoiceHudLayoutHandler(voiceHudLayoutInfo) }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(96.dp)
                            .background(if (voiceCancelling.value) colors.danger.copy(alpha = 0.24f) else colors.chatChrome)
                            .onGloballyPositioned {
                                val origin = it.positionInWindow()
                                onHudLayout(VoiceHudLayoutInfo(origin.x, origin.y, it.size.width.toFloat(), it.size.height.toFloat()))
                            },
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) {
                        Text(text = if (voiceCancelling.value) "松开手指，取消发送" else "上滑到这里取消", color = colors.textPrimary)
                    }
                }
                ChatViewModelPrompts(state, viewModel, cooldownChoice)
                // VoiceToggleAction gets plain values of busy and recording, read at this
                // recomposition, rather than their holders.
                ChatComposer(
                    state = state,
                    voiceMode = voiceMode.value,
                    onToggleVoice = VoiceToggleAction(
                        voiceBusy.value, voiceRecording.value, state, requestThreadRecovery, viewModel::closeToolPanels, focusManager,
                        keyboardController, voiceMode, voicePressing, keepConversationBottomPinned, pendingComposerFocusRequest,
                        keyboardSwapReserveHeight, voiceCancelling, voiceDragOffsetX, voiceDragOffsetY,
                    ),
                    pressToTalk = {
                        PressToTalkButton(
                            enabled = isActiveSurface,
                            busy = voiceBusy.value,
                            pressing = voicePressing.value,
                            shouldCancelAtRawPosition = remember { PairChatVoiceZoneEvaluator(voiceHudLayoutInfo) },
                            onPressStateChanged = VoicePressStateListener(voicePressing, voiceCancelling, voiceDragOffsetX, voiceDragOffsetY),
                            onCancellationChanged = VoiceCancellationListener(voiceCancelling, voiceDragOffsetX, voiceDragOffsetY),
                            onStartRecording = startVoiceRecording,
                            onFinishRecording = finishVoiceRecording,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    },
                    focusRequester = composerFocusRequester,
                    onTextChange = viewModel::updateComposerText,
                    onClearQuote = viewModel::clearComposerQuote,
                    onInputActivated = HandleInputActivatedAction(
                        requestThreadRecovery, state, PairToolPanelDockHeight.value, viewModel::closeToolPanels,
                        keepConversationBottomPinned, pendingComposerFocusRequest, keyboardSwapReserveHeight,
                    ),
                    onTogglePanel = HandleTogglePanelAction(
                        state, requestThreadRecovery, viewModel::closeToolPanels, focusManager, keyboardController,
                        viewModel::openRootToolMenu, voiceMode, keepConversationBottomPinned, pendingComposerFocusRequest,
                        keyboardSwapReserveHeight,
                    ),
                    onSend = HandleSendComposerAction(state, requestThreadRecovery) {
                        // Sending re-pins the thread, so the row-count effect scrolls to the new
                        // message.
                        keepConversationBottomPinned.value = true
                        viewModel.sendText(state.composerQuote)
                    },
                )
                if (state.panelOpen) {
                    val sheet = pairToolSheetModel(state.panelMode)
                    // Each page holds two rows of tiles. For example, 4 columns and 10 tiles give
                    // pages of 8 and 2, which makes two pages.
                    val pages = sheet.tiles.chunked(sheet.columns * 2)
                    val pagerState = rememberPagerState(pageCount = PairToolPagerPageCount(pages))
                    Column(modifier = Modifier.fillMaxWidth().height(PairToolPanelDockHeight).background(colors.chatChrome)) {
                        if (sheet.showBack) {
                            // Shown only when the sheet asks for it; it returns to the root tool
                            // menu.
                            TextButton(onClick = viewModel::openRootToolMenu) { Text("‹ ${sheet.title}") }
                        }
                        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().weight(1f).padding(ListenBondSpacing.md)) { page ->
                            PairToolPanelPageContent(sheet, pages, state.toolBusy, onToolAction, page)
                        }
                    }
                } else {
                    // With the panel closed, a non-null reserve keeps a blank box of that height
                    // where the panel was, until the focus effect clears it.
                    keyboardSwapReserveHeight.value?.let { Box(Modifier.height(it)) }
                }
            }
        }

        InteractionSceneOverlay(
            scenes = activeInteractionScenes.value,
            onSceneFinished = remember { ActiveSceneRemover(activeInteractionScenes) },
            modifier = Modifier.fillMaxSize(),
        )
    }

    // Shown whenever the state holds a tacit quiz; retry reopens it through TacitQuizOpenAction
    // with that same quiz.
    state.tacitQuiz?.let { quiz ->
        TacitQuizDialog(
            state = quiz,
            onRetry = TacitQuizOpenAction(quiz) { viewModel.openTacitQuiz(it) },
            onClose = viewModel::closeTacitQuiz,
            onSubmitAnswer = { optionId, text -> viewModel.submitTacitQuizAnswer(optionId, text) },
            onNext = { viewModel.nextTacitQuiz() },
        )
    }
    // The request is set through the holder passed to the list content, and the dismiss action is
    // given the same holder.
    mediaPreviewRequest.value?.let { request ->
        ChatMediaPreviewOverlay(request = request, onDismiss = MediaPreviewDismissAction(mediaPreviewRequest))
    }
}

/** Quote in reply, the text field, the tool toggle and send. */
@Composable
private fun ChatComposer(
    state: ChatUiState,
    voiceMode: Boolean,
    onToggleVoice: () -> Unit,
    pressToTalk: @Composable () -> Unit,
    focusRequester: FocusRequester,
    onTextChange: (String) -> Unit,
    onClearQuote: () -> Unit,
    onInputActivated: () -> Unit,
    onTogglePanel: () -> Unit,
    onSend: () -> Unit,
) {
    val colors = rememberListenBondColors()
    Column(modifier = Modifier.fillMaxWidth().background(colors.chatComposer).padding(ListenBondSpacing.sm)) {
        state.composerQuote?.let { quote ->
            Row(modifier = Modifier.fillMaxWidth()) {
                Box(modifier = Modifier.weight(1f)) { QuotePreview(quote = quote, mine = true, onTap = null) }
                TextButton(onClick = onClearQuote) { Text("×") }
            }
        }
        // In voice mode the row holds the toggle, the press-to-talk slot and the panel toggle, and
        // return@Row skips the text field and the send button.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)) {
            TextButton(onClick = onToggleVoice) { Text(if (voiceMode) "键盘" else "语音") }
            if (voiceMode) {
                Box(modifier = Modifier.weight(1f)) { pressToTalk() }
                TextButton(onClick = onTogglePanel, modifier = Modifier.testTag("pair_chat_tools")) { Text(if (state.panelOpen) "收起" else "＋") }
                return@Row
            }
            TextButton(onClick = onTogglePanel, modifier = Modifier.testTag("pair_chat_tools")) { Text(if (state.panelOpen) "收起" else "＋") }
            // Every time the field gains focus it calls onInputActivated; losing focus calls
            // nothing.
            OutlinedTextField(
                value = state.composerText,
                onValueChange = onTextChange,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { if (it.isFocused) onInputActivated() }
                    .testTag("pair_chat_input"),
                placeholder = { Text("说点什么…") },
                maxLines = 4,
            )
            // The button carries no text itself. The screen's send handler asks the view model to
            // send with the current quote.
            TextButton(onClick = onSend, enabled = state.canSend, modifier = Modifier.testTag("pair_chat_send")) { Text("发送") }
        }
    }
}
