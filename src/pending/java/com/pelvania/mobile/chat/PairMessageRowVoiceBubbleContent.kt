package com.pelvania.mobile.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Same body as the card content but without a wrapping Column, so quote and body go straight into
 * the caller's ColumnScope.
 */
private class PairMessageRowVoiceBubbleContent(
    private val item: ChatMessageItem,
    private val mine: Boolean,
    private val isPelvaniaAgentMessage: Boolean,
    private val context: Context,
    private val voicePlaybackController: ChatVoicePlaybackController,
    private val bubbleMaxWidth: Dp,
    private val selectionMode: Boolean,
    private val onShowMessageMenu: () -> Unit,
    private val selectable: Boolean,
    private val onToggleSelection: () -> Unit,
    private val onPreviewMedia: (ChatMediaPreviewRequest) -> Unit,
    private val onJumpToQuotedMessage: (String) -> Unit
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // No jump action in selection mode, so tapping the quote cannot leave the selection.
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
        // Menu and selection are exclusive: selection mode drops the menu, and the toggle is
        // passed only when this row is selectable.
        MessageBody(
            item,
            mine,
            isPelvaniaAgentMessage,
            context,
            voicePlaybackController,
            bubbleMaxWidth,
            selectionMode,
            if (selectionMode) null else onShowMessageMenu,
            if (selectionMode && selectable) {
                onToggleSelection
            } else {
                null
            },
            onPreviewMedia
        )
    }
}
