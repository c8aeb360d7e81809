package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import com.pelvania.mobile.companionprobe.CompanionProbeThreadDetail

/**
 * Lazy list item for a companion probe. It wraps AiCompanionProbeRowContent in an AiMessageRow.
 */
internal class AiCompanionProbeItemContent(
    private val companionProbeThreadDetail: CompanionProbeThreadDetail,
    private val onDeclineCompanionProbe: () -> Unit,
    private val onOpenCompanionProbe: (String, Boolean, Boolean) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    228702031,
                    changed,
                    -1,
                    "com.pelvania.mobile.chat.AiConversationContent.<anonymous>.<anonymous> (AiChatScene.kt:503)",
                )
            }
            // The row is always laid out as incoming. Key -2050301346 matches the trace key inside
            // AiCompanionProbeRowContent.
            AiMessageRow(
                outgoing = false,
                content =
                    rememberComposableLambda(
                        -2050301346,
                        true,
                        AiCompanionProbeRowContent(
                            companionProbeThreadDetail = companionProbeThreadDetail,
                            onDeclineCompanionProbe = onDeclineCompanionProbe,
                            onOpenCompanionProbe = onOpenCompanionProbe,
                        ),
                        composer,
                        54,
                    ),
                composer = composer,
                changed = 54,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
