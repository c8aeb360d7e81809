package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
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
) {
    @Composable
    operator fun invoke(scopeAiMessageRow: RowScope) {
        // The assistant avatar uses a fixed label and never shows an image.
        AiMessageAvatar(avatarLabel = "聆伴", imageUrl = null, outgoing = false, incoming = true)
        // Both open actions send this thread's id. They differ only in the third flag, which
        // is false for the reply and true for the reflection.
        CompanionProbeInboxCard(
            detail = companionProbeThreadDetail,
            onReply = { onOpenCompanionProbe(companionProbeThreadDetail.thread.id, false, false) },
            onDecline = onDeclineCompanionProbe,
            onOpenReflection = { onOpenCompanionProbe(companionProbeThreadDetail.thread.id, false, true) },
        )
    }
}
