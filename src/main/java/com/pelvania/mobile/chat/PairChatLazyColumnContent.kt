/*
 * Fills a LazyColumn in three parts: an optional empty-state hint, then one item per display row,
 * then the pending pelvania card if there is one. The class holds every value the rows need and
 * hands them all to a single PairChatItemContent, which renders a row when given its index. Shared
 * MutableState and SnapshotStateMap fields are passed through as the same objects, so row content
 * works on the state this class was given rather than on copies.
 */
package com.pelvania.mobile.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp

/**
 * Implements (LazyListScope) -> Unit, so an instance can be passed wherever LazyColumn content is
 * expected. Every input is captured at construction and read when invoke builds the item list, so
 * the caller must supply all inputs up front.
 */
internal class PairChatLazyColumnContent(
    private val state: ChatUiState,
    private val coReadingState: CoReadingUiState,
    private val displayRows: List<PairChatDisplayRow>,
    private val currentProfileName: String,
    private val currentAvatarUrl: String,
    private val counterpartyProfileName: String,
    private val sharedCounterpartyProfileName: String,
    private val counterpartyAvatarUrl: String,
    private val decisionWheelAnimationStartedAtMsByKey: SnapshotStateMap<String, Long>,
    private val playedDecisionWheelAnimationKeys: SnapshotStateMap<String, Boolean>,
    private val context: Context,
    private val voicePlaybackController: ChatVoicePlaybackController,
    private val jumpToMessage: (String) -> Unit,
    private val handleSendPartnerInteraction: (
        PairChatInteractionType,
        PairChatInteractionSource,
        InteractionVisualTrigger,
    ) -> Unit,
    private val handleSendPelvaniaInteraction: (InteractionVisualTrigger) -> Unit,
    private val onRefreshTimelineTodayTopic: (ChatTimelineCard) -> Unit,
    private val onRefreshTimelineCoReading: (ChatTimelineCard) -> Unit,
    private val onStartTimelineSoloCoReading: (ChatTimelineCard) -> Unit,
    private val onStartTimelineReadToPartnerCoReading: (ChatTimelineCard) -> Unit,
    private val onStartTimelineTogetherCoReading: (ChatTimelineCard) -> Unit,
    private val onOpenTacitQuiz: (ChatTimelineCard) -> Unit,
    private val onOpenCoReadingRecord: (String) -> Unit,
    private val onOpenPelvaniaContract: (String, String) -> Unit,
    private val expandedMessageMenuKey: MutableState<String?>,
    private val highlightedMessageId: MutableState<String?>,
    private val onRetryMessage: (ChatMessageItem) -> Unit,
    private val onCancelPendingMedia: (ChatMessageItem) -> Unit,
    private val haptics: HapticFeedback,
    private val menuExpanded: MutableState<Boolean>,
    private val onToggleMessageSelection: (ChatMessageItem) -> Unit,
    private val onSetComposerQuote: (ChatMessageQuote?) -> Unit,
    private val toolPanelDockHeight: Dp,
    private val onClosePanel: () -> Unit,
    private val composerFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val voiceMode: MutableState<Boolean>,
    private val keepConversationBottomPinned: MutableState<Boolean>,
    private val pendingComposerFocusRequest: MutableState<Boolean>,
    private val keyboardSwapReserveHeight: MutableState<Dp?>,
    private val onRecallMessage: (ChatMessageItem) -> Unit,
    private val onDeleteMessageLocally: (ChatMessageItem) -> Unit,
    private val onSaveMessageAsFavorite: (ChatMessageItem) -> Unit,
    private val onSaveMessageAsNote: (ChatMessageItem) -> Unit,
    private val onEnterSelectionMode: (ChatMessageItem) -> Unit,
    private val clipboardManager: ClipboardManager,
    private val mediaPreviewRequest: MutableState<ChatMediaPreviewRequest?>,
    private val interactionBubbleCenters: SnapshotStateMap<String, Offset>,
    private val onDismissPelvaniaCard: () -> Unit,
    private val onRejectPelvaniaCard: (PairChatPelvaniaCard) -> Unit,
    private val onApplyPelvaniaCard: (PairChatPelvaniaCard) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * 对话流内容：无消息、无灵伴卡片且无进行中的共读时先放空态，
     * 然后逐行渲染 [displayRows]，最后追加待处理的灵伴卡片。
     */
    override fun invoke(lazyColumnScope: LazyListScope) {
        // The item lambda ignores the row it receives and passes only the index.
        // PairChatItemContent therefore looks the row up in its own displayRows, which must be the
        // same list given to itemsIndexed, or indexes could point at the wrong row or run past the
        // end.
        with(lazyColumnScope) {
            // Even with zero messages, a pending pelvania card or an active co-reading session is
            // enough to hide the empty state. This item has no key, so Compose tracks it by
            // position.
            if (state.items.isEmpty() && state.pelvaniaCard == null && coReadingState.activeSession == null) {
                // Because it is emitted before any row, the hint always sits at the top of the
                // list, above whatever displayRows contains.
                item { EmptyConversationHintItem(state = state) }
            }
            // One row content serves every index of displayRows.
            val rowContent = PairChatItemContent(
                displayRows, state, currentProfileName,
                currentAvatarUrl, counterpartyProfileName, sharedCounterpartyProfileName,
                counterpartyAvatarUrl, decisionWheelAnimationStartedAtMsByKey, playedDecisionWheelAnimationKeys,
                context, voicePlaybackController, coReadingState, jumpToMessage,
                handleSendPartnerInteraction, handleSendPelvaniaInteraction, onRefreshTimelineTodayTopic,
                onRefreshTimelineCoReading, onStartTimelineSoloCoReading, onStartTimelineReadToPartnerCoReading,
                onStartTimelineTogetherCoReading, onOpenTacitQuiz, onOpenCoReadingRecord,
                onOpenPelvaniaContract, expandedMessageMenuKey, highlightedMessageId, onRetryMessage,
                onCancelPendingMedia, haptics, menuExpanded,
                onToggleMessageSelection, onSetComposerQuote,
                toolPanelDockHeight, onClosePanel, composerFocusRequester, keyboardController,
                voiceMode, keepConversationBottomPinned, pendingComposerFocusRequest,
                keyboardSwapReserveHeight, onRecallMessage, onDeleteMessageLocally,
                onSaveMessageAsFavorite, onSaveMessageAsNote, onEnterSelectionMode,
                clipboardManager, mediaPreviewRequest,
                interactionBubbleCenters,
            )
            // Rows are keyed by chatDisplayRowStableKey, so keys must be unique within displayRows and must never
            // equal "pelvania-card". LazyColumn throws on duplicate keys. Stable keys keep each
            // row's remembered state and the scroll anchor when rows are inserted or removed
            // above.
            itemsIndexed(
                displayRows,
                key = { _, row -> chatDisplayRowStableKey(row) },
                contentType = { _, row -> chatDisplayRowContentType(row) },
                itemContent = { index, _ -> rowContent(this, index) },
            )
            // The item lambda runs later, during composition, so it captures this local card
            // rather than reading state again. The null check and the rendered card therefore
            // always refer to the same value.
            val activePelvaniaCard = state.pelvaniaCard
            // At most one card is shown, and it is always added after every display row, so it
            // sits at the bottom of the list.
            if (activePelvaniaCard != null) {
                // The key is fixed, so a new card replacing the old one keeps the same LazyColumn
                // slot along with anything remembered inside it. No display row key may reuse this
                // string.
                item(key = "pelvania-card") {
                    // Dismiss takes no argument, while reject and apply receive the captured card,
                    // so those handlers know which card was acted on.
                    PelvaniaSuggestionItem(
                        card = activePelvaniaCard,
                        onDismissPelvaniaCard = onDismissPelvaniaCard,
                        onRejectPelvaniaCard = onRejectPelvaniaCard,
                        onApplyPelvaniaCard = onApplyPelvaniaCard,
                    )
                }
            }
        }
    }
}
