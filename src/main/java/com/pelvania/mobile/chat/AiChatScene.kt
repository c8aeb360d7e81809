/*
 * Composes the private companion chat screen. AiChatScene first reports the voice state upward. It
 * then either hands the whole screen to the realtime voice call view or lays out the header, a
 * lazy conversation list, an optional error line, the pending tool confirmation and the composer.
 * aiConversationItems fills that list in a fixed order: the companion probe entry, the messages,
 * then the solo co-reading draft. Every user action leaves the scene through a callback, and the
 * only state the scene keeps is the list scroll position.
 */
package com.pelvania.mobile.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.auth.NativeCoReadingDraftCard
import com.pelvania.mobile.companionprobe.CompanionProbeThreadDetail

/**
 * Emits the conversation rows into the lazy list, and the order of the three blocks is the
 * on-screen order: a probe entry sits above the first message and a co-reading draft below the
 * last.
 */
private fun LazyListScope.aiConversationItems(
    state: AiChatUiState,
    currentProfileName: String?,
    currentAvatarUrl: String?,
    colors: ListenBondColors,
    onRetry: (AiChatMessage) -> Unit,
    companionProbeDetail: CompanionProbeThreadDetail?,
    showCompanionProbeEntry: Boolean,
    onOpenCompanionProbe: (String, Boolean, Boolean) -> Unit,
    onDeclineCompanionProbe: () -> Unit,
    soloDraft: NativeCoReadingDraftCard?,
    soloMode: Boolean,
    soloBusy: Boolean,
    onRetrySolo: () -> Unit,
    onOpenSoloReader: () -> Unit,
) {
    // The probe entry needs both the flag and loaded detail; with the flag on but no detail yet,
    // nothing is shown.
    if (showCompanionProbeEntry && companionProbeDetail != null) {
        item(key = "ai-companion-probe") {
            AiCompanionProbeItemContent(companionProbeDetail, onDeclineCompanionProbe, onOpenCompanionProbe)(this)
        }
    }
    // Both lookups are built on each list build and index into state.items, so they stay in step
    // with the count passed to items below.
    val messageContent = AiMessageItemContent(state.items, currentProfileName, onRetry, currentAvatarUrl, colors)
    val keyAt = AiItemKeyAt(AiMessageIdKey, state.items)
    // A message with no key falls back to its index; an Int key can never equal the String keys
    // "ai-companion-probe" or "ai-private-co-reading", so it cannot clash with the two fixed
    // items.
    items(
        count = state.items.size,
        key = { index -> keyAt(index) ?: index },
        contentType = AiItemContentTypeAt(state.items),
    ) { index -> messageContent(this, index) }
    // The draft appears only in solo mode and only once a draft card exists.
    if (soloMode && soloDraft != null) {
        item(key = "ai-private-co-reading") {
            AiPrivateCoReadingItem(soloDraft, soloBusy, onRetrySolo, onOpenSoloReader)
        }
    }
}

/**
 * The private chat with the companion: header, conversation, pending tool confirmation and the
 * composer, or the full-screen realtime voice call while voice mode is on.
 */
@Composable
internal fun AiChatScene(
    state: AiChatUiState,
    isActiveSurface: Boolean,
    backDispatcher: MobileShellBackDispatcher?,
    currentProfileName: String?,
    currentAvatarUrl: String?,
    counterpartyProfileName: String?,
    counterpartyAvatarUrl: String?,
    onBack: () -> Unit,
    onComposerChange: (String) -> Unit,
    onSend: () -> Unit,
    onRetry: (AiChatMessage) -> Unit,
    onConfirmAgentTool: () -> Unit,
    onRejectAgentTool: () -> Unit,
    onVoiceInputStateChanged: (Boolean, Boolean) -> Unit,
    onPressToTalkStart: () -> Unit,
    onPressToTalkEnd: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleAutoRead: () -> Unit,
    onSelectPairChat: () -> Unit,
    soloDraft: NativeCoReadingDraftCard?,
    soloMode: Boolean,
    soloBusy: Boolean,
    onStartSolo: () -> Unit,
    onRetrySolo: () -> Unit,
    onOpenSoloReader: () -> Unit,
    onOpenPrivateMediation: () -> Unit,
    companionProbeDetail: CompanionProbeThreadDetail?,
    showCompanionProbeEntry: Boolean,
    onOpenCompanionProbe: (String, Boolean, Boolean) -> Unit,
    onDeclineCompanionProbe: () -> Unit,
    showConversationSwitcher: Boolean,
    imeVisible: Boolean,
    imeBottomInset: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    // Voice mode counts as recording for the route, so the back swipe is held while it runs.
    LaunchedEffect(state.realtimeVoiceMode, state.realtimeVoiceActive) {
        onVoiceInputStateChanged(state.realtimeVoiceMode, state.realtimeVoiceActive)
    }
    // Without a shell dispatcher, system back closes voice mode first, then leaves the chat.
    BackHandler(enabled = isActiveSurface && backDispatcher == null) {
        if (state.realtimeVoiceMode) onPressToTalkEnd() else onBack()
    }
    // In voice mode the call screen replaces the whole layout and the function returns early, so
    // the list, error line, confirmation card and composer are not composed at all; canSend uses
    // the same rule as the composer.
    if (state.realtimeVoiceMode) {
        AiOnlyRealtimeVoiceCallScreen(
            statusLabel = state.realtimeVoiceStatusLabel,
            transcriptPreview = state.realtimeTranscriptPreview,
            assistantPreview = state.realtimeAssistantPreview,
            composerText = state.composerText,
            canSend = state.composerText.isNotBlank() && !state.sending,
            active = state.realtimeVoiceActive,
            starting = state.realtimeVoiceStarting,
            assistantSpeaking = state.realtimeAssistantSpeaking,
            speakerphoneOn = state.realtimeSpeakerphoneOn,
            onComposerTextChanged = onComposerChange,
            onSendText = onSend,
            onToggleSpeakerphone = onToggleSpeaker,
            onCloseRealtimeVoice = onPressToTalkEnd,
            modifier = modifier.fillMaxSize(),
        )
        return
    }
    // This state is created after the voice branch, so it is forgotten while voice mode is on;
    // leaving voice mode starts from a fresh scroll position.
    val listState = rememberLazyListState()
    // Keyed on the item count, so it runs when a message is added or removed but not when one is
    // edited in place; going from 4 to 5 items animates to list index 4.
    LaunchedEffect(state.items.size) {
        if (state.items.isNotEmpty()) listState.animateScrollToItem(state.items.size - 1)
    }
    Column(modifier = modifier.fillMaxSize().background(colors.chatSceneBottom)) {
        AiHeader(
            counterpartyProfileName = counterpartyProfileName,
            showConversationSwitcher = showConversationSwitcher,
            autoReadRepliesEnabled = state.autoReadRepliesEnabled,
            autoReadBusy = state.autoReadStarting || state.autoReadSpeaking,
            onBack = onBack,
            onSelectPairChat = onSelectPairChat,
            onToggleAutoReadReplies = onToggleAutoRead,
        )
        // weight(1f) gives the list whatever height the header and the bottom parts leave, so
        // those stay on screen and only the list scrolls.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(ListenBondSpacing.md),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        ) {
            aiConversationItems(
                state, currentProfileName, currentAvatarUrl, colors, onRetry, companionProbeDetail,
                showCompanionProbeEntry, onOpenCompanionProbe, onDeclineCompanionProbe, soloDraft, soloMode,
                soloBusy, onRetrySolo, onOpenSoloReader,
            )
        }
        // A null or blank error message shows no line.
        state.errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Text(message, color = colors.danger, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = ListenBondSpacing.md))
        }
        state.pendingConfirmation?.let { confirmation ->
            Box(Modifier.padding(horizontal = ListenBondSpacing.md)) {
                AiAgentToolConfirmationCard(confirmation, onConfirmAgentTool, onRejectAgentTool)
            }
        }
        // realtimeVoiceMode is false because this branch runs only when voice mode is off. canSend
        // needs non-blank text and no send in flight, while enabled follows the broader busy flag.
        // The bar is lifted by the IME inset only while the keyboard is visible.
        AiComposerBar(
            composerText = state.composerText,
            canSend = state.composerText.isNotBlank() && !state.sending,
            enabled = !state.busy,
            realtimeVoiceMode = false,
            realtimeVoiceStatusLabel = state.realtimeVoiceStatusLabel,
            realtimeTranscriptPreview = state.realtimeTranscriptPreview,
            realtimeAssistantPreview = state.realtimeAssistantPreview,
            realtimeVoiceActive = state.realtimeVoiceActive,
            realtimeVoiceStarting = state.realtimeVoiceStarting,
            onComposerTextChanged = onComposerChange,
            onSendText = onSend,
            showPrivateFunctionMenu = soloMode,
            showMediationEntry = shouldShowAiPrivateMediationEntry(mediationPanelEnabled = true, privateMediationTracing = false),
            showSoloCoReadingEntry = soloMode,
            soloCoReadingBusy = soloBusy,
            onOpenSoloCoReading = onStartSolo,
            onOpenPrivateMediation = onOpenPrivateMediation,
            onOpenRealtimeVoice = onPressToTalkStart,
            onCloseRealtimeVoice = onPressToTalkEnd,
            modifier = Modifier.padding(bottom = if (imeVisible) imeBottomInset else 0.dp),
        )
    }
}
