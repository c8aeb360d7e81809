/*
 * Renders one row of the pair chat list by casting the item at an index to PairChatDisplayRow and
 * passing it to PairMessageRow. Display flags come from ChatUiState, the co-reading busy flag and
 * shared state. Each menu action first calls the caller's handler and then clears
 * expandedMessageMenuKey. Rows communicate only through the shared MutableState and
 * SnapshotStateMap fields: at most one row's key is in expandedMessageMenuKey at a time, and each
 * row writes its own interaction bubble center into interactionBubbleCenters.
 */
package com.pelvania.mobile.chat

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Holds everything a row needs, so invoke takes only the item scope and an index. The MutableState
 * and SnapshotStateMap fields are the caller's own objects, so a write from one row is seen by
 * every other row and by the screen.
 */
internal class PairChatItemContent(
    private val items: List<Any?>,
    private val state: ChatUiState,
    private val currentProfileName: String,
    private val currentAvatarUrl: String?,
    private val counterpartyProfileName: String,
    private val sharedCounterpartyProfileName: String,
    private val counterpartyAvatarUrl: String?,
    private val decisionWheelAnimationStartedAtMsByKey: SnapshotStateMap<String, Long>,
    private val playedDecisionWheelAnimationKeys: SnapshotStateMap<String, Boolean>,
    private val context: Context,
    private val voicePlaybackController: ChatVoicePlaybackController,
    private val coReadingState: CoReadingUiState,
    private val jumpToMessage: (String) -> Unit,
    private val handleSendPartnerInteraction: (PairChatInteractionType, PairChatInteractionSource, InteractionVisualTrigger) -> Unit,
    private val handleSendPelvaniaInteraction: (InteractionVisualTrigger) -> Unit,
    private val onRefreshTimelineTodayTopic: (ChatTimelineCard) -> Unit,
    private val onRefreshTimelineCoReading: (ChatTimelineCard) -> Unit,
    private val onStartTimelineSoloCoReading: (ChatTimelineCard) -> Unit,
    private val onStartTimelineReadToPartnerCoReading: (ChatTimelineCard) -> Unit,
    private val onStartTimelineTogetherCoReading: (ChatTimelineCard) -> Unit,
    private val onOpenTacitQuiz: (ChatTimelineCard) -> Unit,
    private val onOpenCoReadingRecord: (String) -> Unit,
    private val onOpenPelvaniaContract: (relationshipId: String, eventType: String) -> Unit,
    private val expandedMessageMenuKey: MutableState<String?>,
    private val highlightedMessageId: MutableState<String?>,
    private val onRetryMessage: (ChatMessageItem) -> Unit,
    private val onCancelPendingMedia: (ChatMessageItem) -> Unit,
    private val haptics: HapticFeedback,
    private val menuExpanded: MutableState<Boolean>,
    private val onToggleMessageSelection: (ChatMessageItem) -> Unit,
    private val onSetComposerQuote: (ChatMessageQuote?) -> Unit,
    private val toolPanelDockHeight: androidx.compose.ui.unit.Dp,
    private val onClosePanel: () -> Unit,
    private val composerFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val voiceMode: MutableState<Boolean>,
    private val keepConversationBottomPinned: MutableState<Boolean>,
    private val pendingComposerFocusRequest: MutableState<Boolean>,
    private val keyboardSwapReserveHeight: MutableState<androidx.compose.ui.unit.Dp?>,
    private val onRecallMessage: (ChatMessageItem) -> Unit,
    private val onDeleteMessageLocally: (ChatMessageItem) -> Unit,
    private val onSaveMessageAsFavorite: (ChatMessageItem) -> Unit,
    private val onSaveMessageAsNote: (ChatMessageItem) -> Unit,
    private val onEnterSelectionMode: (ChatMessageItem) -> Unit,
    private val clipboardManager: ClipboardManager,
    private val mediaPreviewRequest: MutableState<ChatMediaPreviewRequest?>,
    private val interactionBubbleCenters: SnapshotStateMap<String, Offset>
) {
    // Renders one row of the pair chat list for the item at the given index.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
                // Precondition: every index asked for must exist in items and hold a
                // PairChatDisplayRow. Any other item type fails the cast and throws, and an index
                // past the end throws too.
                val displayRow = items[index] as PairChatDisplayRow
                // The neighbouring messages come from displayRow.previousItem and nextItem, not
                // from items[index ± 1]. Grouping is therefore fixed when the rows are built.
                val message = displayRow.item
                // This one key identifies the message for selection membership, for the open-menu
                // check and for the dismiss guard. All three must use the same key, or a row's
                // menu and selection state would not match.
                val messageKey = contextMenuKey(message)
                // A row is highlighted when the highlighted id is any of coveredMessageIds, so an
                // aggregated row lights up for each message it covers. Interaction stays locked in
                // selection mode. Quoting sets pendingComposerFocusRequest so the composer takes
                // focus once the panel has closed. A failing requestFocus is caught by
                // runCatching, so the keyboard is still shown.
                PairMessageRow(
                    message = message,
                    currentAccountId = state.currentAccountId,
                    currentProfileName = currentProfileName,
                    currentAvatarUrl = currentAvatarUrl,
                    counterpartyProfileName = counterpartyProfileName,
                    sharedCounterpartyProfileName = sharedCounterpartyProfileName,
                    counterpartyAvatarUrl = counterpartyAvatarUrl,
                    decisionWheelAssets = state.decisionWheelAnimationKeys,
                    localDecisionWheelAssets = state.decisionWheelLocalAnimationKeys,
                    decisionWheelAnimationStartedAtMsByKey = decisionWheelAnimationStartedAtMsByKey,
                    playedDecisionWheelAnimationKeys = playedDecisionWheelAnimationKeys,
                    previousMessage = displayRow.previousItem,
                    nextMessage = displayRow.nextItem,
                    interactionAggregateCount = displayRow.interactionAggregateCount,
                    context = context,
                    voicePlaybackController = voicePlaybackController,
                    showThinking = coReadingState.busy || state.toolBusy,
                    isInteractionUnlocked = !state.selectionMode && canSendPartnerInteraction(
                        threadId = state.threadId,
                        busy = state.busy,
                        isChatLocked = state.skillState.isChatLocked
                    ),
                    selectionMode = state.selectionMode,
                    isSelected = messageKey in state.selectedMessageKeys,
                    canDeleteLocally = displayRow.interactionAggregateCount == 1 && canDeleteMessageLocally(message),
                    isMenuExpanded = expandedMessageMenuKey.value == messageKey,
                    isHighlighted = highlightedMessageId.value?.let { it in displayRow.coveredMessageIds } == true,
                    onRetry = if (message.status.trim().equals("failed_nonretryable", ignoreCase = true)) null else {
                        {
                            // Only built when the status, trimmed and compared without case, is
                            // not failed_nonretryable. For example, " Failed_NonRetryable " yields
                            // a null onRetry instead of this handler.
                            onRetryMessage(message)
                        }
                    },
                    onCancelPendingMedia = {
                        onCancelPendingMedia(message)
                    },
                    onOpenMenu = if (displayRow.interactionAggregateCount == 1) {
                        {
                            // The long-press haptic fires before any state changes. It only
                            // happens on rows that stand for exactly one message.
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            // menuExpanded is reset each time a row menu opens, so it is never
                            // left true while a row menu is set.
                            menuExpanded.value = false
                            // Storing this row's key closes whichever row menu was open before.
                            // Each row computes isMenuExpanded by comparing expandedMessageMenuKey
                            // with its own key, so only one can match.
                            expandedMessageMenuKey.value = messageKey
                        }
                    } else {
                        // Aggregated rows, those with an interactionAggregateCount other than 1,
                        // get no menu. This follows the same rule that limits canDeleteLocally to
                        // single-message rows.
                        null
                    },
                    onDismissMenu = {
                        if (expandedMessageMenuKey.value == messageKey) {
                            // The guard keeps a late dismiss from closing another row's menu. If
                            // row A dismisses after row B has set its key, the key stays B's.
                            expandedMessageMenuKey.value = null
                        }
                    },
                    onToggleSelect = {
                        onToggleMessageSelection(message)
                    },
                    onQuote = {
                        onSetComposerQuote(buildComposerQuote(message))
                        onClosePanel()
                        voiceMode.value = false
                        keepConversationBottomPinned.value = true
                        pendingComposerFocusRequest.value = true
                        keyboardSwapReserveHeight.value = toolPanelDockHeight
                        expandedMessageMenuKey.value = null
                        runCatching { composerFocusRequester.requestFocus() }
                        keyboardController?.show()
                    },
                    onRecall = {
                        onRecallMessage(message)
                        expandedMessageMenuKey.value = null
                    },
                    onDeleteLocally = {
                        onDeleteMessageLocally(message)
                        expandedMessageMenuKey.value = null
                    },
                    onFavorite = {
                        onSaveMessageAsFavorite(message)
                        expandedMessageMenuKey.value = null
                    },
                    onSaveNote = {
                        onSaveMessageAsNote(message)
                        expandedMessageMenuKey.value = null
                    },
                    onEnterSelection = {
                        onEnterSelectionMode(message)
                        expandedMessageMenuKey.value = null
                    },
                    onCopy = {
                        CopyMessageAction(message, clipboardManager, context, expandedMessageMenuKey)()
                    },
                    onOpenReference = jumpToMessage,
                    onOpenMedia = { request ->
                        mediaPreviewRequest.value = request
                    },
                    onSendPartnerInteraction = handleSendPartnerInteraction,
                    onSendPelvaniaInteraction = handleSendPelvaniaInteraction,
                    onInteractionBubblePosition = { key, anchor ->
                        if (anchor == null) {
                            // A null anchor removes the entry. The map then holds only keys whose
                            // bubble currently has a known center.
                            interactionBubbleCenters.remove(key)
                        } else {
                            // Assigning overwrites any earlier center for the same key, so the map
                            // keeps one latest position per key.
                            interactionBubbleCenters[key] = anchor
                        }
                    },
                    onRefreshTimelineTodayTopic = onRefreshTimelineTodayTopic,
                    onRefreshTimelineCoReading = onRefreshTimelineCoReading,
                    onStartTimelineSoloCoReading = onStartTimelineSoloCoReading,
                    onStartTimelineReadToPartnerCoReading = onStartTimelineReadToPartnerCoReading,
                    onStartTimelineTogetherCoReading = onStartTimelineTogetherCoReading,
                    onOpenTacitQuiz = onOpenTacitQuiz,
                    onOpenCoReadingRecord = onOpenCoReadingRecord,
                    onOpenPelvaniaContract = onOpenPelvaniaContract
                )
    }
}
