/*
 * Emits an optional quote preview and the message body straight into the caller's column, with the
 * same selection-mode wiring as the card content. Unlike the card, it adds no Column or spacing of
 * its own.
 */
package com.pelvania.mobile.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

@Composable
internal fun ColumnScope.VoiceBubbleContent(
    item: ChatMessageItem,
    mine: Boolean,
    pelvaniaAccent: Boolean,
    context: Context,
    voicePlaybackController: ChatVoicePlaybackController,
    bubbleMaxWidth: Dp,
    selectionMode: Boolean,
    onOpenActions: () -> Unit,
    selectable: Boolean,
    onToggleSelection: () -> Unit,
    onPreviewMedia: (ChatMediaPreviewRequest) -> Unit,
    onJumpToQuotedMessage: (String) -> Unit,
) {
    // In selection mode the quote gets a null action, so taps can't jump to the quoted message.
    item.quote?.let { quote ->
        QuotePreview(
            quote,
            mine,
            if (selectionMode) null else QuoteJumpPreviewAction(
                onJumpToQuotedMessage,
                quote
            )
        )
    }
    MessageBody(
        item,
        mine,
        pelvaniaAccent,
        context,
        voicePlaybackController,
        bubbleMaxWidth,
        selectionMode,
        if (selectionMode) null else onOpenActions,
        if (selectionMode && selectable) {
            onToggleSelection
        } else {
            null
        },
        onPreviewMedia
    )
}
