/*
 * Renders one row of a saved private chat transcript in Compose: either a centred date or time
 * separator, or a chat bubble with an optional avatar. PrivateSavedContentMessageStreamRow
 * dispatches on the row type and passes message rows to PrivateSavedContentChatMessageRow. That
 * function works out the sender name, avatar URL, spacing and accessibility text, then lays out
 * the avatar and the BubbleCard in a Row ordered by side. PrivateSavedContentChatMessageBody fills
 * the bubble with a sized media preview when an image or video has a URL, and with text otherwise.
 * The text falls back to privateSavedContentMessageFallback when the body is null or blank.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.chat.BubbleAvatar
import com.pelvania.mobile.chat.BubbleAvatarFrame
import com.pelvania.mobile.chat.BubbleCard
import com.pelvania.mobile.chat.ChatBubbleMinimumWidth
import com.pelvania.mobile.chat.bubbleContentPadding
import com.pelvania.mobile.chat.ChatMediaImagePreview
import com.pelvania.mobile.chat.ChatMediaVideoPreview
import com.pelvania.mobile.chat.ChatMessageClusterPosition
import com.pelvania.mobile.chat.chatBubbleContentColor
import com.pelvania.mobile.chat.resolveBubbleMaxWidth
import com.pelvania.mobile.chat.resolveChatMediaBubbleSize

import java.util.Locale

/**
 * Only the Message branch uses item and the four name and avatar parameters; separator rows ignore
 * them.
 */
@Composable
@Suppress("LongParameterList")
fun PrivateSavedContentMessageStreamRow(
    row: PrivateSavedContentMessageStreamItem,
    item: PrivateSavedContentItem,
    currentDisplayName: String?,
    currentAvatarUrl: String?,
    counterpartyDisplayName: String?,
    counterpartyAvatarUrl: String?
) {
    when (row) {
        is PrivateSavedContentMessageStreamItem.DateSeparator -> {
            // Date separators get sm vertical padding while time separators get xs, so a date
            // break sits further from its neighbours than a time break. The contentDescription
            // puts a fixed word before the label so a screen reader announces which kind of
            // separator it is.
            Text(
                text = row.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = ListenBondSpacing.sm)
                    .testTag("note_message_date_separator")
                    .semantics { contentDescription = "日期 ${row.label}" },
                style = MaterialTheme.typography.labelSmall,
                color = rememberListenBondColors().textTertiary,
                textAlign = TextAlign.Center
            )
        }

        is PrivateSavedContentMessageStreamItem.TimeSeparator -> {
            Text(
                text = row.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = ListenBondSpacing.xs)
                    .testTag("note_message_time_separator")
                    .semantics { contentDescription = "时间 ${row.label}" },
                style = MaterialTheme.typography.labelSmall,
                color = rememberListenBondColors().textTertiary,
                textAlign = TextAlign.Center
            )
        }

        is PrivateSavedContentMessageStreamItem.Message -> {
            PrivateSavedContentChatMessageRow(
                presentation = row.presentation,
                item = item,
                currentDisplayName = currentDisplayName,
                currentAvatarUrl = currentAvatarUrl,
                counterpartyDisplayName = counterpartyDisplayName,
                counterpartyAvatarUrl = counterpartyAvatarUrl
            )
        }
    }
}

@Composable
private fun PrivateSavedContentChatMessageRow(
    presentation: PrivateSavedContentMessagePresentation,
    item: PrivateSavedContentItem,
    currentDisplayName: String?,
    currentAvatarUrl: String?,
    counterpartyDisplayName: String?,
    counterpartyAvatarUrl: String?
) {
    // Colors are read once here and passed down, so the body composable does not call
    // rememberListenBondColors again.
    val colors = rememberListenBondColors()
    val message = presentation.message
    val isMine = presentation.side == PrivateSavedContentMessageSide.MINE
    val isPelvaniaAgentMessage = presentation.side == PrivateSavedContentMessageSide.AI
    // The same label is used for the avatar and as the first part of the row's accessibility text,
    // so both always show the same name.
    val senderLabel = privateSavedContentStreamSenderName(
        presentation = presentation,
        item = item,
        currentDisplayName = currentDisplayName,
        counterpartyDisplayName = counterpartyDisplayName
    )
    val streamAvatarUrl: String? = when (presentation.side) {
        PrivateSavedContentMessageSide.MINE -> currentAvatarUrl
        // An OTHER message without a counterparty avatar uses the conversation avatar. AI messages
        // never pass a URL and rely on isPelvaniaAgentMessage instead.
        PrivateSavedContentMessageSide.OTHER -> counterpartyAvatarUrl ?: item.conversationAvatarUrl
        PrivateSavedContentMessageSide.AI -> null
    }
    val description = privateSavedContentStreamAccessibilityLabel(presentation, senderLabel)
    // Vertical padding is applied both above and below each row, so the gaps between rows add up.
    // Between a FIRST and a MIDDLE row the gap is xxs + xxs, and between a MIDDLE and a LAST row
    // it is xxs + sm. The bubbles of one cluster therefore sit close together, with a wider gap
    // after the cluster ends.
    val rowGap = when (presentation.clusterPosition) {
        ChatMessageClusterPosition.FIRST,
        ChatMessageClusterPosition.MIDDLE -> ListenBondSpacing.xxs

        ChatMessageClusterPosition.SINGLE,
        ChatMessageClusterPosition.LAST -> ListenBondSpacing.sm
    }

    // BoxWithConstraints is used to read the available maxWidth for the bubble. mergeDescendants
    // folds the avatar, bubble and text into one accessibility node, which announces description.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = rowGap)
            .testTag(
                when (presentation.side) {
                    PrivateSavedContentMessageSide.MINE -> "note_message_mine"
                    PrivateSavedContentMessageSide.OTHER -> "note_message_other"
                    PrivateSavedContentMessageSide.AI -> "note_message_ai"
                }
            )
            .semantics(mergeDescendants = true) {
                contentDescription = description
            }
    ) {
        // The same width limit is passed to BubbleCard and to the body, so media sizing and bubble
        // width stay consistent.
        val bubbleMaxWidth = resolveBubbleMaxWidth(maxWidth, isMine, isPelvaniaAgentMessage)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // For messages not marked MINE, the avatar slot comes before the bubble and the row is
            // start-aligned. When showAvatar is false, a Spacer of minInteractive size takes the
            // slot, so bubbles in the same cluster keep the same indent.
            if (!isMine) {
                if (presentation.showAvatar) {
                    BubbleAvatarFrame(mine = false) {
                        BubbleAvatar(label = senderLabel, mine = false, avatarUrl = streamAvatarUrl)
                    }
                } else {
                    Spacer(modifier = Modifier.size(ListenBondSizing.minInteractive))
                }
            }
            Box(
                modifier = Modifier.testTag(
                    when (presentation.side) {
                        PrivateSavedContentMessageSide.MINE -> "note_message_mine_bubble"
                        PrivateSavedContentMessageSide.OTHER -> "note_message_other_bubble"
                        PrivateSavedContentMessageSide.AI -> "note_message_ai_bubble"
                    }
                )
            ) {
                // The bubble is display-only: it is never highlighted and has no tap or long-press
                // handler. Its padding depends on sourceKind, side and cluster position.
                BubbleCard(
                    mine = isMine,
                    pelvaniaAccent = isPelvaniaAgentMessage,
                    clusterPosition = presentation.clusterPosition,
                    maxWidth = bubbleMaxWidth,
                    minimumWidth = ChatBubbleMinimumWidth,
                    contentPadding = bubbleContentPadding(message.sourceKind, isMine, presentation.clusterPosition),
                    highlighted = false,
                    onTap = null,
                    onLongPress = null,
                ) {
                PrivateSavedContentChatMessageBody(
                    message = message,
                    isMine = isMine,
                    isPelvaniaAgentMessage = isPelvaniaAgentMessage,
                    bubbleMaxWidth = bubbleMaxWidth,
                    colors = colors
                )
                }
            }
            // For MINE messages the avatar slot comes after the bubble, which mirrors the layout
            // for the other sides in an end-aligned row.
            if (isMine) {
                if (presentation.showAvatar) {
                    BubbleAvatarFrame(mine = true) {
                        BubbleAvatar(label = senderLabel, mine = true, avatarUrl = streamAvatarUrl)
                    }
                } else {
                    Spacer(modifier = Modifier.size(ListenBondSizing.minInteractive))
                }
            }
        }
    }
}

/**
 * Chooses between media and text content for one bubble. bubbleMaxWidth only affects the media
 * path.
 */
@Composable
@Suppress("LongParameterList")
private fun PrivateSavedContentChatMessageBody(
    message: PrivateSavedContentMessage,
    isMine: Boolean,
    isPelvaniaAgentMessage: Boolean,
    bubbleMaxWidth: Dp,
    colors: ListenBondColors
) {
    // The kind is trimmed and lowercased with Locale.ROOT so that, for example, " Image " matches
    // "image", and device locale rules for case mapping cannot change the result.
    val kind = message.sourceKind.trim().lowercase(Locale.ROOT)
    val mediaUrl = message.mediaUrl
    // Media is shown only when the URL is non-blank. An image message with a blank URL falls
    // through to the text branch and shows its body or the image fallback label.
    if (kind in setOf("image", "video") && !mediaUrl.isNullOrBlank()) {
        // The size is recomputed only when the URL, the raw dimensions or the width limit change,
        // not on every recomposition.
        val mediaSize = remember(mediaUrl, message.mediaWidth, message.mediaHeight, bubbleMaxWidth) {
            resolveChatMediaBubbleSize(
                rawWidth = message.mediaWidth,
                rawHeight = message.mediaHeight,
                bubbleMaxWidth = bubbleMaxWidth
            )
        }
        Box(
            modifier = Modifier
                .size(width = mediaSize.width, height = mediaSize.height)
                .clip(ListenBondShapes.corner16)
                .testTag("note_message_media")
        ) {
            // The outer guard means kind here is always "image" or "video", so no other branch is
            // needed.
            when (kind) {
                "image" -> ChatMediaImagePreview(
                    null,
                    signedUrl = mediaUrl,
                    remoteHostHeader = null,
                    contentDescription = message.body?.ifBlank { null } ?: "图片消息",
                    contentScale = ContentScale.Crop
                )

                "video" -> {
                    // Children of a Box are drawn in order, so the badge declared after the
                    // preview is painted on top of it.
                    ChatMediaVideoPreview(
                        null,
                        signedUrl = mediaUrl,
                        remoteHostHeader = null,
                        contentDescription = message.body?.ifBlank { null } ?: "视频消息",
                        contentScale = ContentScale.Crop
                    )
                    // Play badge centred over the video preview
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(ListenBondSizing.actionLarge)
                            .clip(CircleShape)
                            .background(colors.backgroundBottom.copy(alpha = 0.7f))
                            .border(ListenBondStroke.hairline, colors.glassBorder, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon has no description of its own because the row's merged
                        // description already covers the message.
                        Icon(
                            imageVector = Icons.Rounded.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(ListenBondSizing.iconMedium),
                            tint = colors.textPrimary
                        )
                    }
                }
            }
        }
    } else {
        // When the body is null or blank, a label based on the kind is shown instead, for example
        // for a voice message with no body text.
        Text(
            text = message.body?.ifBlank { null } ?: privateSavedContentMessageFallback(message.sourceKind),
            style = MaterialTheme.typography.bodyMedium,
            color = chatBubbleContentColor(
                outgoing = isMine,
                incoming = isPelvaniaAgentMessage,
                colors = colors
            )
        )
    }
}

/**
 * Each candidate name is trimmed, and empty results are skipped. For OTHER, the order is
 * counterparty name, then conversation name, then the message's senderLabel, then a fixed label.
 * For example, a counterparty name of "  " and a conversation name of "Ann " give "Ann". MINE uses
 * the current name or a fixed label, and AI always gets a fixed label.
 */
private fun privateSavedContentStreamSenderName(
    presentation: PrivateSavedContentMessagePresentation,
    item: PrivateSavedContentItem,
    currentDisplayName: String?,
    counterpartyDisplayName: String?
): String {
    return when (presentation.side) {
        PrivateSavedContentMessageSide.MINE -> currentDisplayName?.trim()?.takeIf { it.isNotEmpty() } ?: "我"
        PrivateSavedContentMessageSide.OTHER -> counterpartyDisplayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: item.conversationDisplayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: presentation.message.senderLabel.trim().takeIf { it.isNotEmpty() }
            ?: "对方"
        PrivateSavedContentMessageSide.AI -> "聆伴"
    }
}

/**
 * Builds the spoken text as sender, clock time and body, joined by full-width commas. An image
 * with a blank body reads as the sender, then the time, then the fixed image label.
 */
private fun privateSavedContentStreamAccessibilityLabel(
    presentation: PrivateSavedContentMessagePresentation,
    senderLabel: String
): String {
    val message = presentation.message
    val timeLabel = privateSavedContentMessageClockText(message.sentAt)
    val bodyLabel = when (message.sourceKind.trim().lowercase(Locale.ROOT)) {
        "image" -> message.body?.ifBlank { null } ?: "图片消息"
        "video" -> message.body?.ifBlank { null } ?: "视频消息"
        else -> message.body?.ifBlank { null } ?: privateSavedContentMessageFallback(message.sourceKind)
    }
    return "$senderLabel，$timeLabel，$bodyLabel"
}

/**
 * Maps the normalized kind to a fixed label. An empty or unrecognized kind gets the generic "not
 * previewable" label.
 */
private fun privateSavedContentMessageFallback(sourceKind: String): String {
    return when (sourceKind.trim().lowercase(Locale.ROOT)) {
        "image" -> "图片消息"
        "video" -> "视频消息"
        "voice" -> "语音消息"
        "file" -> "文件消息"
        "static_card" -> "卡片消息"
        else -> "消息内容暂不可预览"
    }
}
