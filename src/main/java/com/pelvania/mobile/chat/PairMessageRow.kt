/*
 * Draws one row of the pair chat thread along with the parts it is built from: the bubble frame,
 * the body chosen by message kind, quotes, the meta line, avatars that send interactions, the
 * long-press menu and timeline cards with the decision wheel. PairMessageRow works out the sender
 * identity and the decoration from the neighbouring messages. It then either hands the message to
 * TimelineCard and stops, or passes it with all menu and selection callbacks to
 * PairMessageRowBubbleShell. The plain functions at the top hold the sizing, padding and
 * menu-permission rules that the composables use. Decision-wheel spins share two caller-owned maps
 * keyed per message, so a spin resumes at the right point and plays only once.
 */
package com.pelvania.mobile.chat

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.avatar.rememberNetworkAvatarImage
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.sticker.pelvaniaStickerById

internal val ChatBubbleMinimumWidth = 44.dp
internal val ChatCallBubbleMinimumWidth = 148.dp
internal val BubbleAvatarSize = 36.dp
internal val BubbleAvatarFrameBubbleSpacer = 8.dp
/**
 * This is the width set aside for an avatar column: the 36 dp avatar plus the 8 dp gap, 44 dp in
 * all.
 */
internal val BubbleAvatarColumnGuardWidth = BubbleAvatarSize + BubbleAvatarFrameBubbleSpacer
/**
 * Length of one wheel spin in milliseconds; both the resume point and the remaining tween time are
 * derived from it.
 */
private const val DecisionWheelSpinMs = 3_200

/** The widest a bubble may grow in a row of [maxWidth]; Pelvania's cards read wider. */
internal fun resolveBubbleMaxWidth(maxWidth: Dp, mine: Boolean, isPelvaniaAgentMessage: Boolean): Dp =
    maxWidth * when {
        // The Pelvania case is checked first, so it applies even if mine were also true. On a 400
        // dp screen this gives 312 dp for Pelvania, 288 dp for own messages and 280 dp for the
        // partner's.
        isPelvaniaAgentMessage -> 0.78f
        mine -> 0.72f
        else -> 0.70f
    }

/**
 * An image or video bubble keeps the media's shape (between 1:2 and 2:1), 4:3 when the size is
 * unknown, within the bubble's width.
 */
internal fun resolveChatMediaBubbleSize(rawWidth: Int?, rawHeight: Int?, bubbleMaxWidth: Dp): ChatMediaBubbleSize {
    // Media takes 86% of the bubble width, capped at 220 dp; for example, 288 dp × 0.86 = 247.68
    // dp, which is capped to 220 dp.
    val width = (bubbleMaxWidth * 0.86f).coerceAtMost(220.dp)
    // Only positive sizes count, and the ratio is clamped, so a 3000×1000 image is drawn 2:1,
    // which is 220×110 dp here.
    val aspect = if (rawWidth != null && rawHeight != null && rawWidth > 0 && rawHeight > 0) {
        (rawWidth.toFloat() / rawHeight).coerceIn(0.5f, 2f)
    } else {
        // With no usable size the ratio is 4:3, so a 220 dp wide bubble is 165 dp high.
        4f / 3f
    }
    return ChatMediaBubbleSize(width = width, height = width / aspect)
}

/** The key a message's menu, selection and highlight go by. */
internal fun contextMenuKey(item: ChatMessageItem): String = chatMessageStableKey(item) ?: item.messageId

/** Tap and long press on a chat element; a null action leaves that gesture to the parent. */
@OptIn(ExperimentalFoundationApi::class)
internal fun Modifier.chatTapTarget(
    onTap: (() -> Unit)?,
    onLongPress: (() -> Unit)?,
): Modifier =
    if (onTap == null && onLongPress == null) {
        // With neither action the modifier is returned unchanged, so the element takes no clicks
        // and the parent's gestures still receive them.
        this
    } else {
        // With only a long press, an empty tap handler is still installed, so the element then
        // consumes taps as well.
        combinedClickable(role = Role.Button, onLongClick = onLongPress, onClick = onTap ?: {})
    }

/** Text messages get more side room than media, which sits close to the bubble edge. */
internal fun bubbleContentPadding(
    kind: String,
    mine: Boolean,
    clusterPosition: ChatMessageClusterPosition,
): PaddingValues {
    // The tail width is added only on the side where the tail sits: the start for the partner's
    // bubble and the end for one's own.
    val tail = bubbleTailWidthFor(clusterPosition)
    val media = kind.trim().lowercase() in setOf("image", "video")
    val horizontal = if (media) ListenBondSpacing.xs else ListenBondSpacing.xl
    val vertical = if (media) ListenBondSpacing.xs else ListenBondSpacing.md
    return PaddingValues(
        start = horizontal + if (mine) 0.dp else tail,
        top = vertical,
        end = horizontal + if (mine) tail else 0.dp,
        bottom = vertical,
    )
}

/**
 * The bubble frame: a bounded width, a minimum of the given width by 36 dp, a clipped shape, a
 * fill, a hairline border and a tap target, all around the caller's content.
 */
@Composable
internal fun BubbleCard(
    mine: Boolean,
    pelvaniaAccent: Boolean,
    clusterPosition: ChatMessageClusterPosition,
    maxWidth: Dp,
    minimumWidth: Dp,
    contentPadding: PaddingValues,
    highlighted: Boolean,
    onTap: (() -> Unit)?,
    onLongPress: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = rememberListenBondColors()
    val shape = bubbleShape(tail = mine, position = clusterPosition)
    // A highlight wins over every other border, and own bubbles are checked before the Pelvania
    // accent, so an own message never gets the accent border.
    val border = when {
        highlighted -> colors.accentHighlight
        mine -> colors.bubbleMineBorder
        pelvaniaAccent -> colors.accentSecondary.copy(alpha = 0.5f)
        else -> colors.bubbleOtherBorder
    }
    // Clipping comes before the fill and the tap target, so both stay inside the bubble shape.
    // Padding comes last, so it insets only the content and the whole bubble stays tappable.
    Column(
        modifier = Modifier
            .widthIn(max = maxWidth)
            .defaultMinSize(minWidth = minimumWidth, minHeight = 36.dp)
            .clip(shape)
            .background(bubbleBackgroundColor(mine, highlighted, colors, pelvaniaAccent), shape)
            .border(ListenBondStroke.hairline, border, shape)
            .chatTapTarget(onTap = onTap, onLongPress = onLongPress)
            .padding(contentPadding),
        content = content,
    )
}

/** The quoted message above a reply; tapping it jumps to the original. */
@Composable
internal fun QuotePreview(
    quote: ChatMessageQuote,
    mine: Boolean,
    onTap: (() -> Unit)?,
) {
    val colors = rememberListenBondColors()
    // A recalled quote hides its text even when a preview exists. Otherwise the text wins over the
    // media placeholder, and unknown kinds fall back to "[消息]".
    val text = when {
        quote.status == "recalled" -> "引用的消息已撤回"
        !quote.textPreview.isNullOrBlank() -> quote.textPreview
        quote.mediaKind == "image" -> "[图片]"
        quote.mediaKind == "video" -> "[视频]"
        quote.mediaKind == "voice-note" -> "[语音]"
        else -> "[消息]"
    }
    // The tint is the bubble's own content color at 6% alpha, so it reads on both bubble colors;
    // the row is clickable only when onTap is given.
    Row(
        modifier = Modifier
            .clip(MaterialTheme.shapes.small)
            .background((if (mine) colors.chatBubbleMineContent else colors.textPrimary).copy(alpha = 0.06f))
            .then(if (onTap != null) Modifier.clickable(role = Role.Button, onClick = onTap) else Modifier)
            .padding(horizontal = ListenBondSpacing.md, vertical = ListenBondSpacing.xs),
    ) {
        Box(Modifier.width(2.dp).size(width = 2.dp, height = 16.dp).background(colors.accent))
        Text(
            text = text,
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = ListenBondSpacing.sm),
        )
    }
}

/** The content of one message by kind: recalled, media, voice, sticker, call summary or text. */
@Composable
internal fun MessageBody(
    item: ChatMessageItem,
    mine: Boolean,
    pelvaniaAccent: Boolean,
    context: Context,
    voicePlaybackController: ChatVoicePlaybackController,
    bubbleMaxWidth: Dp,
    selectionMode: Boolean,
    onOpenActions: (() -> Unit)?,
    onToggleSelection: (() -> Unit)?,
    onPreviewMedia: (ChatMediaPreviewRequest) -> Unit,
) {
    val colors = rememberListenBondColors()
    // Own messages keep the mine content color even when pelvaniaAccent is also set.
    val textColor = when {
        mine -> colors.chatBubbleMineContent
        pelvaniaAccent -> colors.chatBubblePelvaniaContent
        else -> colors.textPrimary
    }
    val kind = item.kind.trim().lowercase()
    // The remote reference, and the config read inside it, is recomputed only when the signed URL
    // changes.
    val remote = remember(item.mediaSignedUrl) { resolveChatMediaRemoteRef(item, com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read()) }
    // A sticker is looked up by mediaKey, or by body when the key is null or blank. An unknown id
    // leaves sticker null, so the item falls through to the kind checks.
    val sticker = item.takeIf { it.mediaSource == PelvaniaStickerMediaSource }
        ?.let { pelvaniaStickerById(it.mediaKey.orEmpty().ifBlank { it.body }) }
    val call = item.callSummary
    // The branch order decides the case. A recalled message shows the recall text even if it was a
    // sticker or media, and a sticker wins over its kind and over a call summary.
    when {
        isRecalledMessage(item) -> Text(
            text = if (mine) "你撤回了一条消息" else "对方撤回了一条消息",
            color = colors.textTertiary,
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.bodySmall,
        )
        // A tap toggles selection only when that callback is given; a long press opens the
        // actions.
        sticker != null -> Image(
            painter = painterResource(sticker.drawableRes),
            contentDescription = sticker.label,
            modifier = Modifier.size(96.dp).chatTapTarget(onToggleSelection, onOpenActions),
        )
        kind == "image" || kind == "video" -> {
            val request = ChatMediaPreviewRequest(
                kind = kind,
                label = item.fileName ?: if (kind == "image") "图片" else "视频",
                localAttachmentPath = item.localAttachmentPath,
                signedUrl = remote?.signedUrl,
                remoteHostHeader = remote?.hostHeader,
                mimeType = item.mediaMimeType,
            )
            // Null sizes are passed, so every media bubble uses the 4:3 default, for example
            // 220×165 dp on a wide screen.
            val mediaSize = resolveChatMediaBubbleSize(null, null, bubbleMaxWidth)
            // Taps toggle selection when that callback is set. In selection mode without it, taps
            // go to nobody; otherwise they open the preview.
            val mediaModifier = Modifier
                .size(width = mediaSize.width, height = mediaSize.height)
                .clip(MaterialTheme.shapes.medium)
                .chatTapTarget(
                    onTap = onToggleSelection ?: if (selectionMode) null else ({ onPreviewMedia(request) }),
                    onLongPress = onOpenActions,
                )
            if (kind == "image") {
                ChatMediaImagePreview(request.localAttachmentPath, request.signedUrl, request.remoteHostHeader, request.label, mediaModifier, "图片")
            } else {
                ChatMediaVideoPreview(request.localAttachmentPath, request.signedUrl, request.remoteHostHeader, request.label, mediaModifier, "视频")
            }
        }
        kind == "voice-note" -> {
            // Playback is keyed by contextMenuKey, the same key the playing check uses, so only
            // the bubble whose key matches shows as playing. Taps follow the same selection rule
            // as media.
            val key = contextMenuKey(item)
            ChatVoiceNoteBubbleContent(
                durationMs = item.durationMs,
                mine = mine,
                playing = voicePlaybackController.playingKey == key,
                modifier = Modifier
                    .width(voiceBubbleWidth(item.durationMs))
                    .chatTapTarget(
                        onTap = onToggleSelection ?: if (selectionMode) null else ({
                            voicePlaybackController.toggle(context, key, item.localAttachmentPath, remote?.signedUrl, remote?.hostHeader)
                        }),
                        onLongPress = onOpenActions,
                    ),
            )
        }
        call != null -> {
            // "video" is matched without regard to case or surrounding spaces, and every other
            // mode shows as a voice call.
            val video = call.mediaMode.trim().lowercase() == "video"
            // A zero or missing duration shows as 未接通; for example, 125 s is formatted as 2:05.
            val duration = call.durationSec?.takeIf { it > 0 }?.let { "%d:%02d".format(it / 60, it % 60) }
            Text(
                text = (if (video) "视频通话" else "语音通话") + if (duration != null) " · $duration" else " · 未接通",
                color = textColor,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        else -> Text(text = item.body, color = textColor, style = MaterialTheme.typography.bodyLarge)
    }
}

/** The emoji summary of a paired interaction, with the merged count when several were sent. */
@Composable
internal fun InteractionMessageContent(
    interactionType: PairChatInteractionType,
    aggregateCount: Int,
) {
    val colors = rememberListenBondColors()
    // The count label is appended after a space only when interactionAggregateLabel returns
    // non-null.
    Text(
        text = interactionType.outgoingSummary + (interactionAggregateLabel(aggregateCount)?.let { " $it" } ?: ""),
        color = colors.textPrimary,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Actions that may be offered for a message in its long-press menu. */
internal fun availableMessageMenuActions(
    item: ChatMessageItem,
    currentAccountId: String,
): List<MessageMenuActionKey> {
    // Recall, favorite and note need a message that is sent and not recalled. Quote, copy, delete
    // and multi-select depend only on their own helper checks.
    val sent = item.sendState == "sent" && !isRecalledMessage(item)
    // The menu draws its chips in the order they are added here.
    return buildList {
        if (buildComposerQuote(item) != null) add(MessageMenuActionKey.QUOTE)
        if (copyableMessageText(item) != null) add(MessageMenuActionKey.COPY)
        if (sent && item.isOwnMessage(currentAccountId)) add(MessageMenuActionKey.RECALL)
        if (sent && canSaveMessageAsPrivateContent(item)) {
            add(MessageMenuActionKey.FAVORITE)
            add(MessageMenuActionKey.NOTE)
        }
        // Delete and multi-select are always offered together.
        if (canDeleteMessageLocally(item)) {
            add(MessageMenuActionKey.DELETE)
            add(MessageMenuActionKey.MULTI_SELECT)
        }
    }
}

/**
 * The long-press menu under a message, drawn by MessageLongPressMenuBoxContent, with each action
 * key sent to its callback.
 */
@Composable
internal fun MessageLongPressMenu(
    expanded: Boolean,
    mine: Boolean,
    actions: List<MessageMenuActionKey>,
    onDismiss: () -> Unit,
    onQuoteMessage: () -> Unit,
    onRecallMessage: () -> Unit,
    onDeleteLocally: () -> Unit,
    onSaveAsFavorite: () -> Unit,
    onSaveAsNote: () -> Unit,
    onEnterSelectionMode: () -> Unit,
    onCopyMessage: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // This flag is set only by the MORE action and is handed to the box content.
    val overflowExpanded = remember { mutableStateOf(false) }
    // The menu opens only when it is expanded and has at least one action, so an empty popup never
    // shows. It is shifted 8 dp to the left for own messages and 8 dp to the right otherwise.
    DropdownMenu(
        expanded = expanded && actions.isNotEmpty(),
        onDismissRequest = onDismiss,
        offset = androidx.compose.ui.unit.DpOffset(if (mine) (-8).dp else 8.dp, 0.dp),
        containerColor = colors.backgroundBottom.copy(alpha = 0.98f),
    ) {
        // The actions are drawn as chips, four to a row.
        val content = MessageLongPressMenuBoxContent(
            rows = actions.chunked(4),
            colors = colors,
            overflowExpanded = overflowExpanded,
            onDismissRequest = onDismiss,
            isActiveSurface = expanded,
            overflowActions = emptyList(),
            runAction = { action ->
                when (action) {
                    MessageMenuActionKey.QUOTE -> onQuoteMessage()
                    MessageMenuActionKey.RECALL -> onRecallMessage()
                    MessageMenuActionKey.COPY -> onCopyMessage()
                    MessageMenuActionKey.FAVORITE -> onSaveAsFavorite()
                    MessageMenuActionKey.NOTE -> onSaveAsNote()
                    MessageMenuActionKey.DELETE -> onDeleteLocally()
                    MessageMenuActionKey.MULTI_SELECT -> onEnterSelectionMode()
                    MessageMenuActionKey.MORE -> overflowExpanded.value = true
                }
            },
        )
        Box { with(content) { invoke() } }
    }
}

/** Time under the bubble, the read mark of own messages, and a cancel for media still uploading. */
@Composable
internal fun MessageMetaRow(
    item: ChatMessageItem,
    decoration: ChatMessageDecorationModel,
    onCancelPendingMedia: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // Media counts as pending when it is still in the pending send state and has a local file.
    // Such a row shows even when the decoration hides the meta, so the cancel button stays
    // reachable.
    val pendingMedia = item.sendState == "pending" && !item.localAttachmentPath.isNullOrBlank()
    if (!decoration.showMeta && !pendingMedia) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)) {
        decoration.metaTimeLabel?.let {
            Text(text = it, color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
        }
        // The read mark needs both the read state and the sent state.
        if (item.readState == "read" && item.sendState == "sent") {
            Text(text = "已读", color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
        }
        if (pendingMedia) {
            TextButton(onClick = onCancelPendingMedia) { Text(text = "取消发送", style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/** A round avatar: the picture when it loads, else the label's first letter. */
@Composable
internal fun BubbleAvatar(
    label: String,
    mine: Boolean,
    avatarUrl: String?,
) {
    val colors = rememberListenBondColors()
    val image by rememberNetworkAvatarImage(avatarUrl)
    Box(
        modifier = Modifier
            .size(BubbleAvatarSize)
            .clip(CircleShape)
            .background(if (mine) colors.chatBubbleMine else colors.surfaceSoft)
            .border(ListenBondStroke.hairline, colors.glassBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the value into a local val lets the null check smart-cast it, which a delegated
        // property does not allow.
        val loaded = image
        if (loaded != null) {
            Image(bitmap = loaded, contentDescription = label, modifier = Modifier.size(BubbleAvatarSize))
        } else {
            // The fallback is the first character of the trimmed label, or a middle dot when the
            // label is blank.
            Text(text = label.trim().take(1).ifEmpty { "·" }, color = colors.textPrimary, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * An avatar-sized box that pins its content to the bottom corner on the message's side: bottom end
 * for own messages and bottom start for the partner's.
 */
@Composable
internal fun BubbleAvatarFrame(
    mine: Boolean,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = Modifier.size(BubbleAvatarSize),
        contentAlignment = if (mine) Alignment.BottomEnd else Alignment.BottomStart,
        content = content,
    )
}

/** Tapping the partner's avatar pats them. */
@Composable
internal fun PartnerInteractionAvatar(
    label: String,
    avatarUrl: String?,
    enabled: Boolean,
    onSendInteraction: (PairChatInteractionType, PairChatInteractionSource, InteractionVisualTrigger) -> Unit,
) {
    // Holds the avatar's center in the window from the last layout so the tap can pass where the
    // effect starts; it stays null until the first positioning.
    val center = remember { mutableStateOf<Offset?>(null) }
    Box(
        modifier = Modifier
            .size(BubbleAvatarSize)
            .onGloballyPositioned { center.value = it.boundsInWindow().center }
            .clickable(enabled = enabled, role = Role.Button) {
                // A tap always sends a PAT from the single-tap avatar source; while enabled is
                // false the click is ignored.
                onSendInteraction(PairChatInteractionType.PAT, PairChatInteractionSource.AVATAR_SINGLE_TAP, InteractionVisualTrigger(center.value))
            },
    ) {
        BubbleAvatar(label = label, mine = false, avatarUrl = avatarUrl)
    }
}

/** Pelvania's avatar on its own messages; tapping it sends Pelvania an interaction. */
@Composable
internal fun PelvaniaInteractionAvatar(
    enabled: Boolean,
    onSendInteraction: (InteractionVisualTrigger) -> Unit,
) {
    // This uses the same center tracking as the partner avatar, so the visual trigger starts at
    // this avatar.
    val center = remember { mutableStateOf<Offset?>(null) }
    Box(
        modifier = Modifier
            .size(BubbleAvatarSize)
            .onGloballyPositioned { center.value = it.boundsInWindow().center }
            .clickable(enabled = enabled, role = Role.Button) { onSendInteraction(InteractionVisualTrigger(center.value)) },
    ) {
        BubbleAvatar(label = "灵", mine = false, avatarUrl = null)
    }
}

/**
 * One row of the pair thread: an optional time separator, then either a timeline card or the
 * message bubble between the avatars.
 */
@Composable
internal fun PairMessageRow(
    message: ChatMessageItem,
    currentAccountId: String?,
    currentProfileName: String,
    currentAvatarUrl: String?,
    counterpartyProfileName: String,
    sharedCounterpartyProfileName: String,
    counterpartyAvatarUrl: String?,
    decisionWheelAssets: Set<String>,
    localDecisionWheelAssets: Set<String>,
    decisionWheelAnimationStartedAtMsByKey: SnapshotStateMap<String, Long>,
    playedDecisionWheelAnimationKeys: SnapshotStateMap<String, Boolean>,
    previousMessage: ChatMessageItem?,
    nextMessage: ChatMessageItem?,
    interactionAggregateCount: Int,
    context: Context,
    voicePlaybackController: ChatVoicePlaybackController,
    showThinking: Boolean,
    isInteractionUnlocked: Boolean,
    selectionMode: Boolean,
    isSelected: Boolean,
    canDeleteLocally: Boolean,
    isMenuExpanded: Boolean,
    isHighlighted: Boolean,
    onRetry: (() -> Unit)?,
    onCancelPendingMedia: () -> Unit,
    onOpenMenu: (() -> Unit)?,
    onDismissMenu: () -> Unit,
    onToggleSelect: () -> Unit,
    onQuote: () -> Unit,
    onRecall: () -> Unit,
    onDeleteLocally: () -> Unit,
    onFavorite: () -> Unit,
    onSaveNote: () -> Unit,
    onEnterSelection: () -> Unit,
    onCopy: () -> Unit,
    onOpenReference: (String) -> Unit,
    onOpenMedia: (ChatMediaPreviewRequest) -> Unit,
    onSendPartnerInteraction: (PairChatInteractionType, PairChatInteractionSource, InteractionVisualTrigger) -> Unit,
    onSendPelvaniaInteraction: (InteractionVisualTrigger) -> Unit,
    onInteractionBubblePosition: (String, Offset?) -> Unit,
    onRefreshTimelineTodayTopic: (ChatTimelineCard) -> Unit,
    onRefreshTimelineCoReading: (ChatTimelineCard) -> Unit,
    onStartTimelineSoloCoReading: (ChatTimelineCard) -> Unit,
    onStartTimelineReadToPartnerCoReading: (ChatTimelineCard) -> Unit,
    onStartTimelineTogetherCoReading: (ChatTimelineCard) -> Unit,
    onOpenTacitQuiz: (ChatTimelineCard) -> Unit,
    onOpenCoReadingRecord: (String) -> Unit,
    onOpenPelvaniaContract: (String, String) -> Unit,
) {
    val colors = rememberListenBondColors()
    // The decoration depends on the neighbouring messages, so it is recomputed when the previous,
    // current or next message, or the account, changes.
    val decoration = remember(previousMessage, message, nextMessage, currentAccountId) {
        buildChatMessageDecorationModel(previousMessage, message, nextMessage, currentAccountId)
    }
    val identity = resolveChatMessageSenderIdentity(message, currentAccountId)
    val mine = identity == ChatMessageSenderIdentity.SELF
    val isPelvania = identity == ChatMessageSenderIdentity.PELVANIA
    // Every row that is not one's own, Pelvania's included, uses the counterparty presentation. A
    // blank counterparty name falls back to the shared name.
    val avatarPresentation = if (mine) {
        PairAvatarPresentation(currentProfileName, currentAvatarUrl)
    } else {
        PairAvatarPresentation(counterpartyProfileName.ifBlank { sharedCounterpartyProfileName }, counterpartyAvatarUrl)
    }
    // Keyed by messageId so that a reused row slot does not keep another message's bubble
    // position.
    val interactionBubbleCenterInWindow = remember(message.messageId) { mutableStateOf<Offset?>(null) }
    // The bubble width comes from the screen width, not the row's measured width; for example,
    // 0.70 of a 360 dp screen is 252 dp.
    val bubbleMaxWidth = resolveBubbleMaxWidth(LocalConfiguration.current.screenWidthDp.dp, mine, isPelvania)
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = ListenBondSpacing.md, vertical = ListenBondSpacing.xxs)) {
        // When formatChatTimestampSeparatorLabel yields null, no separator is drawn even though
        // the decoration asks for one.
        if (decoration.showTimestampSeparator) {
            formatChatTimestampSeparatorLabel(message.createdAt)?.let { label ->
                Text(
                    text = label,
                    color = colors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = ListenBondSpacing.sm),
                )
            }
        }
        val card = message.timelineCard
        // A timeline card replaces the bubble entirely, and return@Column skips the thinking line
        // and the bubble row. In selection mode the card gets no long press.
        if (card != null) {
            TimelineCard(
                card = card,
                threadId = message.threadId,
                message = message,
                decisionWheelAssets = decisionWheelAssets,
                localDecisionWheelAssets = localDecisionWheelAssets,
                decisionWheelAnimationStartedAtMsByKey = decisionWheelAnimationStartedAtMsByKey,
                playedDecisionWheelAnimationKeys = playedDecisionWheelAnimationKeys,
                highlighted = isHighlighted,
                onLongPress = if (selectionMode) null else onOpenMenu,
                onRefreshTodayTopic = onRefreshTimelineTodayTopic,
                onRefreshCoReading = onRefreshTimelineCoReading,
                onStartSoloCoReading = onStartTimelineSoloCoReading,
                onStartReadToPartnerCoReading = onStartTimelineReadToPartnerCoReading,
                onStartTogetherCoReading = onStartTimelineTogetherCoReading,
                onOpenTacitQuiz = onOpenTacitQuiz,
                onOpenCoReadingRecord = onOpenCoReadingRecord,
                onOpenPelvaniaContract = onOpenPelvaniaContract,
            )
            return@Column
        }
        // The thinking placeholder appears above the bubble only for a blank Pelvania message
        // while showThinking is set.
        if (isPelvania && showThinking && message.body.isBlank()) {
            Text(text = "正在思考…", color = colors.textTertiary, style = MaterialTheme.typography.bodySmall)
        }
        // Selected rows get a 24% accent tint; other rows get a fully transparent page color.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isSelected) colors.accentSoft.copy(alpha = 0.24f) else colors.backgroundPage.copy(alpha = 0f)),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // Quick-send interactions are off for own messages, and a null onOpenMenu becomes a
            // no-op, so the shell always gets a callback.
            PairMessageRowBubbleShell(
                mine = mine,
                decoration = decoration,
                isPelvaniaAgentMessage = isPelvania,
                interactionEnabled = isInteractionUnlocked,
                onSendPelvaniaInteraction = onSendPelvaniaInteraction,
                avatarPresentation = avatarPresentation,
                onSendInteraction = onSendPartnerInteraction,
                item = message,
                onRetry = onRetry,
                onCancelPendingMedia = onCancelPendingMedia,
                interactionType = message.interactionType,
                bubbleMaxWidth = bubbleMaxWidth,
                highlighted = isHighlighted,
                colors = colors,
                selectionMode = selectionMode,
                selectable = canDeleteLocally,
                onToggleSelection = onToggleSelect,
                interactionQuickSendEnabled = isInteractionUnlocked && !mine,
                interactionBubbleCenterInWindow = interactionBubbleCenterInWindow,
                onShowMessageMenu = onOpenMenu ?: {},
                isPelvaniaSticker = message.mediaSource == PelvaniaStickerMediaSource,
                messageMenuExpanded = isMenuExpanded,
                currentAccountId = currentAccountId.orEmpty(),
                onDismissMessageMenu = onDismissMenu,
                onQuoteMessage = onQuote,
                onRecallMessage = onRecall,
                onDeleteMessageLocally = onDeleteLocally,
                onSaveMessageAsFavorite = onFavorite,
                onSaveMessageAsNote = onSaveNote,
                onEnterSelectionMode = onEnterSelection,
                onCopyMessage = onCopy,
                onInteractionBubblePositioned = onInteractionBubblePosition,
                interactionAggregateCount = interactionAggregateCount,
                context = context,
                voicePlaybackController = voicePlaybackController,
                onPreviewMedia = onOpenMedia,
                onJumpToQuotedMessage = onOpenReference,
            )
        }
    }
}

/** A shared card in the thread (topic, co-reading, quiz, wheel, coupon, contract) with its actions. */
@Composable
private fun TimelineCard(
    card: ChatTimelineCard,
    threadId: String,
    message: ChatMessageItem,
    decisionWheelAssets: Set<String>,
    localDecisionWheelAssets: Set<String>,
    decisionWheelAnimationStartedAtMsByKey: SnapshotStateMap<String, Long>,
    playedDecisionWheelAnimationKeys: SnapshotStateMap<String, Boolean>,
    highlighted: Boolean,
    onLongPress: (() -> Unit)?,
    onRefreshTodayTopic: (ChatTimelineCard) -> Unit,
    onRefreshCoReading: (ChatTimelineCard) -> Unit,
    onStartSoloCoReading: (ChatTimelineCard) -> Unit,
    onStartReadToPartnerCoReading: (ChatTimelineCard) -> Unit,
    onStartTogetherCoReading: (ChatTimelineCard) -> Unit,
    onOpenTacitQuiz: (ChatTimelineCard) -> Unit,
    onOpenCoReadingRecord: (String) -> Unit,
    onOpenPelvaniaContract: (String, String) -> Unit,
) {
    val colors = rememberListenBondColors()
    // The card handles only the long press; taps go to its buttons.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.xs)
            .clip(MaterialTheme.shapes.large)
            .background(if (highlighted) colors.accentSoft else colors.chatCardStart)
            .border(ListenBondStroke.hairline, colors.glassBorder, MaterialTheme.shapes.large)
            .chatTapTarget(onTap = null, onLongPress = onLongPress)
            .padding(ListenBondSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
    ) {
        // A server title wins, and otherwise the label follows the type. This when has no else, so
        // any new card type needs a label here.
        val title = card.title ?: when (card.type) {
            ChatTimelineCardType.TODAY_TOPIC -> "今日话题"
            ChatTimelineCardType.CO_READING, ChatTimelineCardType.CO_READING_RESULT -> "一起读"
            ChatTimelineCardType.TACIT_QUIZ -> "默契问答"
            ChatTimelineCardType.DECISION_WHEEL -> "决定转盘"
            ChatTimelineCardType.COMFORT_COUPON -> "安慰券"
            ChatTimelineCardType.PELVANIA_CONTRACT -> "灵伴约定"
        }
        // Under the title, the first non-null of body, summary and preview is shown unless it is
        // blank. A blank but non-null body still hides the other two, because the blank check runs
        // after the elvis chain.
        Text(text = title, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
        (card.body ?: card.summaryText ?: card.previewText)?.takeIf(String::isNotBlank)?.let {
            Text(text = it, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        if (card.type == ChatTimelineCardType.DECISION_WHEEL) {
            DecisionWheelCardStage(
                card, threadId, message, decisionWheelAssets, localDecisionWheelAssets,
                decisionWheelAnimationStartedAtMsByKey, playedDecisionWheelAnimationKeys,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
            when (card.type) {
                // Refresh is offered unless the server sends false explicitly, so null counts as
                // available; the card also needs an id.
                ChatTimelineCardType.TODAY_TOPIC -> if (card.refreshAvailable != false && card.cardId != null) {
                    TimelineCardActionButton("换一个", enabled = true, prominent = false) { onRefreshTodayTopic(card) }
                }
                ChatTimelineCardType.CO_READING -> {
                    TimelineCardActionButton("自己读", enabled = true, prominent = false) { onStartSoloCoReading(card) }
                    TimelineCardActionButton("读给TA", enabled = true, prominent = false) { onStartReadToPartnerCoReading(card) }
                    TimelineCardActionButton("一起读", enabled = true, prominent = true) { onStartTogetherCoReading(card) }
                    // Co-reading uses the opposite default: the swap button needs refreshAvailable
                    // to be exactly true.
                    if (card.refreshAvailable == true) {
                        TimelineCardActionButton("换一首", enabled = true, prominent = false) { onRefreshCoReading(card) }
                    }
                }
                // With no record id no button is drawn; the button is disabled only when
                // navigation is explicitly false.
                ChatTimelineCardType.CO_READING_RESULT -> card.coReadingRecordId?.let { recordId ->
                    TimelineCardActionButton("查看", enabled = card.coReadingNavigationAvailable != false, prominent = true) {
                        onOpenCoReadingRecord(recordId)
                    }
                }
                // The button stays disabled until the card has a quiz session id.
                ChatTimelineCardType.TACIT_QUIZ -> TimelineCardActionButton("打开", enabled = card.quizSessionId != null, prominent = true) {
                    onOpenTacitQuiz(card)
                }
                ChatTimelineCardType.PELVANIA_CONTRACT -> {
                    // contractAction is preferred over cardKind, and when both are missing the
                    // event type is empty; a null operation id becomes empty too.
                    val eventType = card.contractAction ?: card.cardKind.orEmpty()
                    val operationId = pelvaniaContractChatOperationId(card, eventType).orEmpty()
                    TimelineCardActionButton("查看", enabled = true, prominent = true) { onOpenPelvaniaContract(operationId, eventType) }
                }
                else -> Unit
            }
        }
    }
}

/** The wheel of a decision card; it spins once when the thread has just been told of its result. */
@Composable
private fun DecisionWheelCardStage(
    card: ChatTimelineCard,
    threadId: String,
    message: ChatMessageItem,
    decisionWheelAssets: Set<String>,
    localDecisionWheelAssets: Set<String>,
    decisionWheelAnimationStartedAtMsByKey: SnapshotStateMap<String, Long>,
    playedDecisionWheelAnimationKeys: SnapshotStateMap<String, Boolean>,
) {
    // A missing display name becomes an empty label.
    val participants = card.decisionWheelParticipants.map {
        DecisionWheelParticipantUi(it.accountId, it.displayName.orEmpty(), it.avatarUrl)
    }
    if (participants.isEmpty()) return
    // indexOfFirst's -1 becomes null, so a result that names no participant leaves every sector
    // unlit and aims the target angle at sector 0.
    val selectedIndex = participants.indexOfFirst { it.accountId == card.decisionWheelResultAccountId }.takeIf { it >= 0 }
    // The server key joins the trimmed thread id, message id and result account with colons, as in
    // "t1:m9:acc2". It counts only if the caller's decisionWheelAssets contains it.
    val serverKey = listOf(threadId.trim(), message.messageId.trim(), card.decisionWheelResultAccountId.orEmpty().trim()).joinToString(":")
    val localKey = decisionWheelLocalAnimationUiKey(threadId, message.clientMessageId.orEmpty())
    // The server key is tried before the local key. When neither set contains its key there is no
    // animation key, and the wheel is shown already settled.
    val animationKey = when {
        serverKey in decisionWheelAssets -> serverKey
        localKey in localDecisionWheelAssets -> localKey
        else -> null
    }
    // A key already marked as played in the shared map never spins again, even after the row
    // leaves the screen and comes back.
    val shouldSpin = animationKey != null && playedDecisionWheelAnimationKeys[animationKey] != true
    // Progress starts at 0 for a pending spin and at 1 otherwise. It is remembered per animation
    // key, so a new key gets a fresh Animatable.
    val progress = remember(animationKey) { Animatable(if (shouldSpin) 0f else 1f) }
    LaunchedEffect(animationKey, shouldSpin) {
        if (animationKey == null || !shouldSpin) return@LaunchedEffect
        // The first composition to spin stores the start time in the shared map and later ones
        // reuse it, so a row that is scrolled away and back resumes mid-spin instead of
        // restarting.
        val startedAt = decisionWheelAnimationStartedAtMsByKey.getOrPut(animationKey) { System.currentTimeMillis() }
        // Elapsed time is clamped to 0..3200 ms. For example, 1200 ms after the start the progress
        // snaps to 0.375 and animates over the remaining 2000 ms.
        val elapsed = (System.currentTimeMillis() - startedAt).coerceIn(0L, DecisionWheelSpinMs.toLong())
        progress.snapTo(elapsed / DecisionWheelSpinMs.toFloat())
        progress.animateTo(1f, tween(durationMillis = (DecisionWheelSpinMs - elapsed).toInt()))
        // The key is marked as played only after the animation completes. If the effect is
        // cancelled first, the key stays unplayed and the next composition resumes from the stored
        // start.
        playedDecisionWheelAnimationKeys[animationKey] = true
    }
    val sweep = 360f / participants.size
    // The target is four full turns minus the winner's sector midpoint. With 4 participants and
    // winner 1 it is 1440 - 90 - 45 = 1305°. The midpoint drawn at 45° then ends at 1350°, which
    // is 270°, or 12 o'clock.
    val targetAngle = 360f * 4 - (selectedIndex ?: 0) * sweep - sweep / 2
    BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The outer size is 90% of the available width, capped at 260 dp, and the other wheel
        // sizes are fractions of it; for example, 260 dp gives a 244.4 dp wheel.
        val outer = (maxWidth * 0.9f).coerceAtMost(260.dp)
        DecisionWheelAnimatedStage(
            participants = participants,
            selectedIndex = selectedIndex,
            targetAngleDegrees = targetAngle,
            progress = progress.value,
            wheelOuterSize = outer,
            wheelSize = outer * 0.94f,
            orbitRadius = outer * 0.145f,
            marbleSize = outer * 0.105f,
            avatarSize = outer * 0.074f,
            pillMaxWidth = outer * 0.3f,
            sectorLabelMaxWidth = outer * 0.2f,
            centerLabelColor = rememberListenBondColors().textPrimary,
            sectorLabelStyle = MaterialTheme.typography.labelMedium,
        )
    }
}
