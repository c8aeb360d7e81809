package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelvania.mobile.companionprobe.CompanionProbeInboxCard
import com.pelvania.mobile.companionprobe.CompanionProbeThreadDetail

/**
 * Row content for one companion probe thread: the assistant avatar, then the inbox card. Every
 * card action works on this same thread.
 */
internal class AiCompanionProbeRowContent(
    private val companionProbeThreadDetail: CompanionProbeThreadDetail,
    private val onDeclineCompanionProbe: () -> Unit,
    private val onOpenCompanionProbe: (String, Boolean, Boolean) -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scopeAiMessageRow: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips the body and keeps the last output only when the masked change bits equal 16 and
        // the composer allows skipping.
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // This key matches the one AiCompanionProbeItemContent passes to
                // rememberComposableLambda. Change both together.
                traceEventStart(
                    -2050301346,
                    changed,
                    -1,
                    "com.pelvania.mobile.chat.AiConversationContent.<anonymous>.<anonymous>.<anonymous> (AiChatScene.kt:504)",
                )
            }
            // The assistant avatar uses a fixed label and never shows an image.
            AiMessageAvatar(
                avatarLabel = "聆伴",
                imageUrl = null,
                outgoing = false,
                incoming = true,
                composer = composer,
                changed = 3510,
            )
            // Both open actions send this thread's id. They differ only in the third flag, which
            // is false here and true for inboxAction.
            CompanionProbeInboxCard(
                thread = companionProbeThreadDetail,
                inboxOpenAction = {
                    onOpenCompanionProbe(companionProbeThreadDetail.threadId, false, false)
                },
                declineCompanionProbeAction = onDeclineCompanionProbe,
                inboxAction = {
                    onOpenCompanionProbe(companionProbeThreadDetail.threadId, false, true)
                },
                modifier = null,
                composer = composer,
                changed = 8,
                wrappingLayoutAttributes = 16,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
