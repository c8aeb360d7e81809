package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelvania.mobile.app.ListenBondColors

/**
 * Bubble body: the message text, colored by whether the user sent it.
 */
internal class AiMessageBubbleContent(
    private val item: AiChatMessage,
    private val mine: Boolean,
    private val colors: ListenBondColors,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        columnAiMessageBubble: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // This trace key matches the one AiMessageRowContent passes to
            // rememberComposableLambda for this bubble.
            if (isTraceInProgress()) {
                traceEventStart(
                    -93669002,
                    changed,
                    -1,
                    "com.pelvania.mobile.chat.AiConversationContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AiChatScene.kt:557)",
                )
            }
            // The incoming flag is always the negation of mine, so exactly one of the two color
            // flags is set.
            Text(
                text = item.text,
                style = MaterialTheme.typography.bodyMedium,
                color = chatBubbleContentColor(outgoing = mine, incoming = !mine, colors = colors),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
