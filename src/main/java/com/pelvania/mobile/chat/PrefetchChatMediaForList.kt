/*
 * Prefetches visual media for list targets after a 300 ms pause, when conditions allow.
 */
package com.pelvania.mobile.chat

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun prefetchChatMediaForList(
    surfaceActive: Boolean,
    state: ChatUiState,
    appContext: Context,
    targets: List<ChatMediaVisualPrefetchTarget>,
) {
    if (!surfaceActive || state.threadId.isBlank() || targets.isEmpty()) {
        return
    }
    // Cancellation during this delay ends the call before any prefetch starts.
    delay(300)
    prefetchChatMediaVisualTargets(appContext, targets)
}
