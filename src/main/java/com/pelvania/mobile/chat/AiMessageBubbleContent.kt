/*
 * Draws a message's text inside its bubble in the medium body style, with a colour chosen by
 * sender; incoming is always passed as the negation of outgoing.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.app.ListenBondColors

internal class AiMessageBubbleContent(
    private val item: AiChatMessage,
    private val mine: Boolean,
    private val colors: ListenBondColors,
) {
    @Composable
    operator fun invoke(columnAiMessageBubble: ColumnScope) {
        // For example, with mine = true the colour call gets outgoing = true and incoming = false.
        Text(
            text = item.text,
            style = MaterialTheme.typography.bodyMedium,
            color = chatBubbleContentColor(outgoing = mine, incoming = !mine, colors = colors),
        )
    }
}
