package com.pelvania.mobile.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Menu item label for the auto-read toggle.
 */
internal class AiHeaderAutoReadLabel(
    private val autoReadRepliesEnabled: Boolean,
    private val autoReadBusy: Boolean,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -25402470,
                    changed,
                    -1,
                    "com.pelvania.mobile.chat.AiHeader.<anonymous>.<anonymous> (AiChatScene.kt:1158)",
                )
            }
            // A busy state counts as enabled, so the turn-off label shows whenever autoReadBusy is
            // true, even if replies are not enabled.
            val autoReadLabel = if (autoReadRepliesEnabled || autoReadBusy) "关闭自动朗读" else "开启自动朗读"
            Text(autoReadLabel)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
