/*
 * Lays out one chat message row inside a RowScope. The leading side holds a partner or agent
 * avatar or a guard spacer, then comes the delivery indicator slot, then a column with the message
 * body, its long-press menu and the meta row. For own messages a trailing avatar or spacer closes
 * the row. The body is picked once per composition as a composable lambda: an interaction bubble,
 * a sticker, a voice note or a generic bubble card. Every variant maps taps to selection toggling
 * only while selection mode is on and the message is selectable, and maps long presses to the
 * message menu only outside selection mode.
 */
package com.pelvania.mobile.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondTransparentColor

/**
 * The caller owns all menu, selection and highlight state and passes it in. This function only
 * reads it, except for interactionBubbleCenterInWindow, which it writes during layout.
 */
@Composable
internal fun RowScope.PairMessageRowBubbleShell(
  mine: Boolean,
  decoration: ChatMessageDecorationModel,
  isPelvaniaAgentMessage: Boolean,
  interactionEnabled: Boolean,
  onSendPelvaniaInteraction: (InteractionVisualTrigger) -> Unit,
  avatarPresentation: PairAvatarPresentation,
  onSendInteraction: (PairChatInteractionType, PairChatInteractionSource, InteractionVisualTrigger) -> Unit,
  item: ChatMessageItem,
  onRetry: (() -> Unit)?,
  onCancelPendingMedia: () -> Unit,
  interactionType: PairChatInteractionType?,
  bubbleMaxWidth: Dp,
  highlighted: Boolean,
  colors: ListenBondColors,
  selectionMode: Boolean,
  selectable: Boolean,
  onToggleSelection: () -> Unit,
  interactionQuickSendEnabled: Boolean,
  interactionBubbleCenterInWindow: MutableState<Offset?>,
  onShowMessageMenu: () -> Unit,
  isPelvaniaSticker: Boolean,
  messageMenuExpanded: Boolean,
  currentAccountId: String,
  onDismissMessageMenu: () -> Unit,
  onQuoteMessage: () -> Unit,
  onRecallMessage: () -> Unit,
  onDeleteMessageLocally: () -> Unit,
  onSaveMessageAsFavorite: () -> Unit,
  onSaveMessageAsNote: () -> Unit,
  onEnterSelectionMode: () -> Unit,
  onCopyMessage: () -> Unit,
  onInteractionBubblePositioned: (String, Offset) -> Unit,
  interactionAggregateCount: Int,
  context: Context,
  voicePlaybackController: ChatVoicePlaybackController,
  onPreviewMedia: (ChatMediaPreviewRequest) -> Unit,
  onJumpToQuotedMessage: (String) -> Unit,
) {
  // Only partner messages get a leading avatar. Own messages get theirs after the column, so the
  // avatar never appears on both sides. When the decoration hides the avatar, a guard spacer still
  // reserves leading width.
  if (!mine && decoration.showAvatar) {
    // The agent avatar takes the single-argument Pelvania callback, while the partner avatar takes
    // the callback that also carries an interaction type and source.
    if (isPelvaniaAgentMessage) {
      PelvaniaInteractionAvatar(
        enabled = interactionEnabled,
        onSendInteraction = onSendPelvaniaInteraction,
      )
    } else {
      PartnerInteractionAvatar(
        label = avatarPresentation.label,
        avatarUrl = avatarPresentation.avatarUrl,
        enabled = interactionEnabled,
        onSendInteraction = onSendInteraction,
      )
    }
    // The spacer separates the avatar frame from the delivery slot and the bubble column.
    Spacer(Modifier.width(BubbleAvatarFrameBubbleSpacer))
  } else if (!mine) {
    Spacer(Modifier.width(BubbleAvatarColumnGuardWidth))
  }

  // The slot is placed on both sides; what it shows depends on sendState and mine, and onRetry may
  // be null.
  ChatMessageDeliveryIndicatorSlot(sendState = item.sendState, mine = mine, onRetry = onRetry)

  // Own bubbles hug the end edge and partner bubbles the start edge, with 5dp between the body box
  // and the meta row.
  Column(
    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    verticalArrangement = Arrangement.spacedBy(5.dp),
  ) {
    Box {
      // The when takes the first matching branch, so order decides overlaps: an interaction kind
      // beats a sticker flag, a sticker beats a voice note, and everything else becomes a bubble
      // card.
      val messageBody: (@Composable () -> Unit)? = when {
        // The kind is trimmed and lowercased first, so " Emotion-Ping " matches. A matching kind
        // with a null interactionType falls through to the later branches.
        interactionType != null && item.kind.trim().lowercase() in setOf("emotion-ping", "paired-interaction-result") -> {
          {
            Box(
              modifier = Modifier
                .widthIn(max = bubbleMaxWidth)
                .onGloballyPositioned {
                  // The center is reported to the parent keyed by messageId and also stored in
                  // shared state. Both happen on every layout pass, so moving or scrolling the
                  // bubble updates them.
                  onInteractionBubblePositioned(item.messageId, it.boundsInWindow().center)
                  interactionBubbleCenterInWindow.value = it.boundsInWindow().center
                }
                .clip(ListenBondShapes.corner14)
                .background(if (highlighted) colors.accentSoft.copy(alpha = 0.18f) else listenBondTransparentColor())
                .chatTapTarget(
                  onTap = if (selectionMode && selectable) {
                    // While selecting a selectable message, a tap only toggles selection and never
                    // resends.
                    onToggleSelection
                  } else {
                    // Outside selection, tapping an interaction bubble can resend the same interaction.
                    if (interactionQuickSendEnabled) {
                      // The quick-send action is remembered with keys for the callback, the type
                      // and the state holder, so it is rebuilt only when one of them changes. It
                      // is given the state holder itself rather than its current value.
                      remember(onSendInteraction, interactionType, interactionBubbleCenterInWindow) {
                        PairMessageRowQuickSendAction(
                          onSendInteraction = onSendInteraction,
                          interactionType = interactionType,
                          interactionBubbleCenterInWindow = interactionBubbleCenterInWindow,
                        )
                      }
                    } else {
                      // With quick send off and no selection, a tap does nothing, but a long press
                      // outside selection mode still opens the menu.
                      null
                    }
                  },
                  onLongPress = if (selectionMode) null else onShowMessageMenu,
                )
                .padding(horizontal = ListenBondSpacing.xxs, vertical = ListenBondSpacing.xxs),
            ) {
              InteractionMessageContent(
                interactionType = interactionType,
                aggregateCount = interactionAggregateCount,
              )
            }
          }
        }
        // Stickers get no bubble card, only a rounded clip and a highlight tint. Padding is 4dp
        // when highlighted and zero otherwise, so the tint shows as a thin frame.
        isPelvaniaSticker -> {
          {
            Box(
              modifier = Modifier
                .widthIn(max = bubbleMaxWidth)
                .clip(ListenBondShapes.corner16)
                .background(if (highlighted) colors.accentSoft.copy(alpha = 0.18f) else listenBondTransparentColor())
                .chatTapTarget(
                  onTap = if (selectionMode && selectable) onToggleSelection else null,
                  onLongPress = if (selectionMode) null else onShowMessageMenu,
                )
                .padding(if (highlighted) 4.dp else 0.dp),
            ) {
              Column(
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                horizontalAlignment = Alignment.Start,
              ) {
                // Any quote is shown above the sticker body. Its jump tap is removed in selection
                // mode so taps there cannot navigate away.
                item.quote?.let { quote ->
                  QuotePreview(
                    quote = quote,
                    mine = mine,
                    onTap = if (selectionMode) {
                      null
                    } else {
                      // The jump action is remembered with keys for the callback and the quote,
                      // which keeps a stable object across recompositions.
                      remember(onJumpToQuotedMessage, quote) { QuoteJumpAction(onJumpToQuotedMessage, quote) }
                    },
                  )
                }
                // Here onOpenActions is nulled in selection mode. The voice and card branches pass
                // onShowMessageMenu unconditionally, together with selectable, to their content.
                MessageBody(
                  item = item,
                  mine = mine,
                  pelvaniaAccent = isPelvaniaAgentMessage,
                  context = context,
                  voicePlaybackController = voicePlaybackController,
                  bubbleMaxWidth = bubbleMaxWidth,
                  selectionMode = selectionMode,
                  onOpenActions = if (selectionMode) null else onShowMessageMenu,
                  onToggleSelection = if (selectionMode && selectable) {
                    onToggleSelection
                  } else {
                    // A non-selectable message gets no toggle handler inside the body, even in
                    // selection mode.
                    null
                  },
                  onPreviewMedia = onPreviewMedia,
                )
              }
            }
          }
        }
        // The voice-note check trims and ignores case, so "Voice-Note" also lands here.
        item.kind.trim().equals("voice-note", ignoreCase = true) -> {
          {
            // The gestures sit on the surface's modifier, so they cover the whole voice bubble,
            // not just the inner content.
            ChatVoiceBubbleSurface(
              mine = mine,
              isPelvaniaAgentMessage = isPelvaniaAgentMessage,
              clusterPosition = decoration.clusterPosition,
              modifier = Modifier
                .chatTapTarget(
                  onTap = if (selectionMode && selectable) onToggleSelection else null,
                  onLongPress = if (selectionMode) null else onShowMessageMenu,
                ),
              maxWidth = bubbleMaxWidth,
              highlighted = highlighted,
              content = {
                VoiceBubbleContent(
                  item = item,
                  mine = mine,
                  pelvaniaAccent = isPelvaniaAgentMessage,
                  context = context,
                  voicePlaybackController = voicePlaybackController,
                  bubbleMaxWidth = bubbleMaxWidth,
                  selectionMode = selectionMode,
                  onOpenActions = onShowMessageMenu,
                  selectable = selectable,
                  onToggleSelection = onToggleSelection,
                  onPreviewMedia = onPreviewMedia,
                  onJumpToQuotedMessage = onJumpToQuotedMessage,
                )
              },
            )
          }
        }
        else -> {
          // These values are computed outside the returned lambda, so they are fixed for this
          // composition.
          val clusterPosition = decoration.clusterPosition
          // Any item with a callSummary gets the call minimum width and the "call-summary"
          // padding, whatever its kind says.
          val minimumWidth = if (item.callSummary != null) {
            ChatCallBubbleMinimumWidth
          } else {
            ChatBubbleMinimumWidth
          }
          val contentPadding = if (item.callSummary != null) {
            bubbleContentPadding(
              kind = "call-summary",
              mine = mine,
              clusterPosition = clusterPosition,
            )
          } else {
            bubbleContentPadding(
              kind = item.kind,
              mine = mine,
              clusterPosition = clusterPosition,
            )
          }
          {
            // BubbleCard takes the tap and long-press handlers directly instead of through a
            // modifier, using the same selection rules as the other branches.
            BubbleCard(
              mine = mine,
              pelvaniaAccent = isPelvaniaAgentMessage,
              clusterPosition = clusterPosition,
              maxWidth = bubbleMaxWidth,
              minimumWidth = minimumWidth,
              contentPadding = contentPadding,
              highlighted = highlighted,
              onTap = if (selectionMode && selectable) onToggleSelection else null,
              onLongPress = if (selectionMode) null else onShowMessageMenu,
              content = {
                BubbleCardContent(
                  item = item,
                  mine = mine,
                  pelvaniaAccent = isPelvaniaAgentMessage,
                  context = context,
                  voicePlaybackController = voicePlaybackController,
                  bubbleMaxWidth = bubbleMaxWidth,
                  selectionMode = selectionMode,
                  onOpenActions = onShowMessageMenu,
                  selectable = selectable,
                  onToggleSelection = onToggleSelection,
                  onPreviewMedia = onPreviewMedia,
                  onJumpToQuotedMessage = onJumpToQuotedMessage,
                )
              },
            )
          }
        }
      }
      // The body and the menu share one Box, so the menu is composed next to whichever bubble
      // variant was chosen.
      messageBody?.invoke()
      MessageLongPressMenu(
        expanded = messageMenuExpanded && !selectionMode,
        mine = mine,
        actions = availableMessageMenuActions(
          item = item,
          currentAccountId = currentAccountId,
        ),
        onDismiss = onDismissMessageMenu,
        onQuoteMessage = onQuoteMessage,
        onRecallMessage = onRecallMessage,
        onDeleteLocally = onDeleteMessageLocally,
        onSaveAsFavorite = onSaveMessageAsFavorite,
        onSaveAsNote = onSaveMessageAsNote,
        onEnterSelectionMode = onEnterSelectionMode,
        onCopyMessage = onCopyMessage,
      )
    }
    // The meta row sits under the bubble for every variant and gets the cancel handler for pending
    // media.
    MessageMetaRow(
      item = item,
      decoration = decoration,
      onCancelPendingMedia = onCancelPendingMedia,
    )
  }

  // This mirrors the leading side: the spacer comes before the avatar for own messages. A guard
  // spacer is used when the avatar is hidden.
  if (mine && decoration.showAvatar) {
    Spacer(Modifier.width(BubbleAvatarFrameBubbleSpacer))
    // Own avatars use the frame with mine set to true, with content drawn from the same
    // presentation data that the partner branch reads its label and URL from.
    BubbleAvatarFrame(mine = true) {
      AvatarFrameContent(avatarPresentation = avatarPresentation)
    }
  } else if (mine) {
    Spacer(Modifier.width(BubbleAvatarColumnGuardWidth))
  }
}
