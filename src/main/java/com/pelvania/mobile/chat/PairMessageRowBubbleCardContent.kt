/*
 * Lays out a card-style message bubble as a column with an optional quote preview above the
 * message body, spaced by the small spacing step. Selection mode decides which interactions are
 * wired. Outside it, the quote jumps to its source and the body opens actions. Inside it, only
 * selectable messages get a toggle handler.
 */
package com.pelvania.mobile.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.pelvania.mobile.app.ListenBondSpacing

@Composable
internal fun ColumnScope.BubbleCardContent(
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
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        // The quote preview appears only when the message has a quote. In selection mode its jump
        // action is null, so tapping the quote doesn't navigate away.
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
}
