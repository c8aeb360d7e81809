/*
 * Provides the building blocks of the private companion chat: round glyph and pill buttons,
 * message rows, bubbles and avatars, the solo co-reading draft card, the agent tool confirmation
 * card and the header with its overflow menu. Each part reads the theme colours itself and reports
 * taps only through callbacks. Callers pass flags such as enabled, primary, outgoing or busy, and
 * the part picks fills and tints from them. pairComposerIconButtonSize is both the default glyph
 * button size and the header back button size.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Camera
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Handshake
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Quiz
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.StickyNote2
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.auth.NativeCoReadingDraftCard

/** Icon button size shared by the composer row and the private function menu. */
internal val pairComposerIconButtonSize: Dp = 40.dp
internal val chatComposerRowVerticalPadding: Dp = ListenBondSpacing.sm
internal val chatComposerInputMinHeight: Dp = 48.dp
internal val chatComposerInputMaxHeight: Dp = 120.dp
internal val chatComposerInputVerticalPadding: Dp = 12.dp

/** Content color of a chat bubble: the user's own bubbles and the companion's bubbles differ. */
internal fun chatBubbleContentColor(outgoing: Boolean, incoming: Boolean, colors: ListenBondColors): Color = when {
    // Order matters: outgoing is tested first, so a row marked both outgoing and incoming gets the
    // own-bubble colour, and a row that is neither gets textPrimary.
    outgoing -> colors.chatBubbleMineContent
    incoming -> colors.chatBubblePelvaniaContent
    else -> colors.textPrimary
}

/**
 * The when has no else branch, so adding a ChatGlyph constant stops compiling until it is mapped
 * here.
 */
private fun ChatGlyph.icon(): ImageVector = when (this) {
    ChatGlyph.MORE -> Icons.Rounded.MoreHoriz
    ChatGlyph.HEART -> Icons.Rounded.Favorite
    ChatGlyph.MIC -> Icons.Rounded.Mic
    ChatGlyph.PLUS -> Icons.Rounded.Add
    ChatGlyph.CLOSE -> Icons.Rounded.Close
    ChatGlyph.SEND -> Icons.AutoMirrored.Rounded.Send
    ChatGlyph.CAMERA -> Icons.Rounded.Camera
    ChatGlyph.ALBUM -> Icons.Rounded.PhotoLibrary
    ChatGlyph.PHONE -> Icons.Rounded.Call
    ChatGlyph.VIDEO -> Icons.Rounded.Videocam
    ChatGlyph.BOOK -> Icons.Rounded.AutoStories
    ChatGlyph.SPARK -> Icons.Rounded.AutoAwesome
    ChatGlyph.MEDIATE -> Icons.Rounded.Handshake
    ChatGlyph.WHEEL -> Icons.Rounded.Casino
    ChatGlyph.QUIZ -> Icons.Rounded.Quiz
    ChatGlyph.EMOJI -> Icons.Rounded.EmojiEmotions
    ChatGlyph.STICKER -> Icons.Rounded.StickyNote2
    ChatGlyph.KEYBOARD -> Icons.Rounded.Keyboard
    ChatGlyph.SPEAKER -> Icons.AutoMirrored.Rounded.VolumeUp
    ChatGlyph.REFRESH -> Icons.Rounded.Refresh
    ChatGlyph.PLAY -> Icons.Rounded.PlayArrow
    ChatGlyph.PAUSE -> Icons.Rounded.Pause
}

/** Round glyph button of the chat scene; an active button is filled with the accent. */
@Composable
internal fun SceneIconButton(
    glyph: ChatGlyph,
    onClick: () -> Unit,
    enabled: Boolean = true,
    active: Boolean = false,
    size: Dp = pairComposerIconButtonSize,
) {
    val colors = rememberListenBondColors()
    // The accent fill needs both active and enabled. Otherwise the glass background is drawn at
    // 0.74 alpha when enabled and 0.36 when disabled, so a disabled active button looks like any
    // other disabled button.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (active && enabled) colors.accent else colors.glassBackground.copy(alpha = if (enabled) 0.74f else 0.36f))
            .border(ListenBondStroke.hairline, colors.glassBorder, CircleShape)
            .listenBondPressable(enabled = enabled, interactionFeedback = ListenBondInteractionFeedback.Subtle, onClickLabel = glyph.name, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // glyph.name, the enum constant name such as MORE, serves as both click label and content
        // description. The tint checks enabled before active, and the icon is half the button
        // size: 40 dp gives 20 dp.
        Icon(
            imageVector = glyph.icon(),
            contentDescription = glyph.name,
            tint = when {
                !enabled -> colors.textTertiary
                active -> colors.authDarkInk
                else -> colors.textPrimary
            },
            modifier = Modifier.size(size * 0.5f),
        )
    }
}

/** One message row: incoming rows start at the left edge, the user's own rows at the right. */
@Composable
internal fun AiMessageRow(outgoing: Boolean, content: @Composable RowScope.() -> Unit) {
    // spacedBy with an alignment also packs the children to that side, so outgoing content lines
    // up at the end of the full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm, if (outgoing) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.Bottom,
        content = content,
    )
}

/** Round avatar showing the first character of the label (the image URL is not fetched). */
@Composable
internal fun AiMessageAvatar(avatarLabel: String, outgoing: Boolean, imageUrl: String?, incoming: Boolean) {
    val colors = rememberListenBondColors()
    // The circle's background follows outgoing, but the text colour below follows incoming, so a
    // row that is neither gets the accentSoft circle with the own-bubble text colour.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(if (outgoing) colors.chatBubbleMine else colors.accentSoft),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) keeps only the first character, and an empty label leaves the circle blank.
        Text(
            text = avatarLabel.take(1),
            style = MaterialTheme.typography.labelMedium,
            color = if (incoming) colors.chatBubblePelvaniaContent else colors.chatBubbleMineContent,
        )
    }
}

/**
 * The bubble is capped at 280 dp wide and clipped to the theme's large shape before the background
 * is drawn, so the fill takes the rounded corners; its colour is picked by direction.
 */
@Composable
internal fun AiMessageBubble(outgoing: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val colors = rememberListenBondColors()
    Column(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(MaterialTheme.shapes.large)
            .background(if (outgoing) colors.chatBubbleMine else colors.chatBubblePelvania)
            .padding(horizontal = ListenBondSpacing.md, vertical = ListenBondSpacing.sm),
        content = content,
    )
}

/** Pill action of the agent confirmation card; the primary chip is filled with the accent. */
@Composable
internal fun AiActionChip(label: String, icon: ImageVector, enabled: Boolean, primary: Boolean, onClick: () -> Unit) {
    val colors = rememberListenBondColors()
    // The accent fill shows only for an enabled primary chip; a disabled primary chip falls back
    // to the faint glass background like any other.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (primary && enabled) colors.accent else colors.glassBackground.copy(alpha = if (enabled) 0.8f else 0.36f))
            .listenBondPressable(enabled = enabled, onClickLabel = label, onClick = onClick)
            .padding(horizontal = ListenBondSpacing.md, vertical = ListenBondSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled is checked first, so a disabled primary chip gets the tertiary tint; the icon
        // and the label share this tint.
        val tint = if (!enabled) colors.textTertiary else if (primary) colors.authDarkInk else colors.textPrimary
        // The icon has no content description because the label text beside it already names the
        // action.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
        Text(label, color = tint, style = MaterialTheme.typography.labelMedium)
    }
}

/** The solo co-reading draft offered inside the private chat: start it, or draw another card. */
@Composable
internal fun AiPrivateCoReadingDraftCard(
    draft: NativeCoReadingDraftCard,
    busy: Boolean,
    onRefresh: () -> Unit,
    onStart: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // Uses the same 280 dp width and companion bubble colour as an incoming message, so the draft
    // reads as part of the conversation.
    Column(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(MaterialTheme.shapes.large)
            .background(colors.chatBubblePelvania)
            .padding(ListenBondSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
    ) {
        Text(draft.poemTitle, style = MaterialTheme.typography.titleSmall, color = colors.chatBubblePelvaniaContent)
        Text(draft.poemAuthor, style = MaterialTheme.typography.labelSmall, color = colors.textSecondary)
        // Only the first two poem lines are previewed, each cut to one line with an ellipsis; a
        // poem with fewer lines shows fewer.
        draft.poemLines.take(2).forEach { line ->
            Text(line, style = MaterialTheme.typography.bodySmall, color = colors.chatBubblePelvaniaContent, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Both chips are disabled while busy is true, and only the chip wired to onStart is drawn
        // as primary.
        Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
            AiActionChip("换一首", Icons.Rounded.Refresh, !busy, false, onRefresh)
            AiActionChip("开始共读", Icons.Rounded.PlayArrow, !busy, true, onStart)
        }
    }
}

/** The pending agent tool confirmation: its safe-action text, then reject and confirm. */
@Composable
internal fun AiAgentToolConfirmationCard(
    confirmation: AiChatToolConfirmation,
    onConfirm: () -> Unit,
    onReject: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // submitting disables the reject chip but keeps it visible. terminal, meaning COMPLETED or
    // FAILED, removes that chip and leaves only the row from AiAgentActionRowContent, which
    // receives both flags.
    val submitting = confirmation.actionState == AiChatToolConfirmationActionState.SUBMITTING
    val terminal = confirmation.actionState == AiChatToolConfirmationActionState.COMPLETED ||
        confirmation.actionState == AiChatToolConfirmationActionState.FAILED
    // The clip comes before the background so the card fill follows the large rounded shape; the
    // semantics are derived from the confirmation itself.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(colors.surfaceCard)
            .padding(ListenBondSpacing.md)
            .semantics(properties = AiAgentToolConfirmationSemantics(confirmation)),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
    ) {
        // safeActionProjection is the card's only text.
        Text(confirmation.safeActionProjection, style = MaterialTheme.typography.bodyMedium, color = colors.textPrimary)
        Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
            if (!terminal) AiActionChip("取消", Icons.Rounded.Close, !submitting, false, onReject)
            AiAgentActionRowContent(confirmation, submitting, terminal, onConfirm)
        }
    }
}

@Composable
internal fun AiHeader(
    counterpartyProfileName: String?,
    showConversationSwitcher: Boolean,
    autoReadRepliesEnabled: Boolean,
    autoReadBusy: Boolean,
    onBack: () -> Unit,
    onSelectPairChat: () -> Unit,
    onToggleAutoReadReplies: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // This remembered flag is shared by three parts: the MORE button, which sets it to open the
    // menu; the menu's dismiss handler, which clears it; and the auto-read item's click handler,
    // which receives it.
    val menuExpanded = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.chatChrome).padding(ListenBondSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
    ) {
        // The back button is drawn as a plain pressable circle of the shared button size rather
        // than a SceneIconButton, so it has no glass fill or border.
        Box(
            modifier = Modifier.size(pairComposerIconButtonSize).clip(CircleShape).listenBondPressable(onClickLabel = "返回", onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = colors.textPrimary) }
        // weight(1f) lets the title take the free width and pushes the switcher chip and the menu
        // button to the end.
        Text("聆伴", style = MaterialTheme.typography.titleMedium, color = colors.textPrimary, modifier = Modifier.weight(1f))
        // The chip label is the trimmed partner name; a null or blank name falls back to the fixed
        // pair chat label.
        if (showConversationSwitcher) {
            // Switches to the pair chat with the partner.
            AiActionChip(counterpartyProfileName?.trim()?.takeIf { it.isNotEmpty() } ?: "双人聊天", Icons.Rounded.Favorite, true, false, onSelectPairChat)
        }
        // The Box anchors the dropdown to the MORE button, so the menu opens beside it.
        Box {
            SceneIconButton(glyph = ChatGlyph.MORE, onClick = { menuExpanded.value = true })
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                DropdownMenuItem(
                    text = { AiHeaderAutoReadLabel(autoReadRepliesEnabled, autoReadBusy)() },
                    onClick = AiHeaderToggleAutoRead(onToggleAutoReadReplies, menuExpanded),
                )
            }
        }
    }
}
