package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item that shows the fetch error with a retry action and a dismiss action.
 */
internal class WorldFeedErrorItem(
    private val personalMode: Boolean,
    private val viewModel: WorldFeedViewModel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Re-running is skipped only when the change flags report nothing new and the composer
        // allows skipping.
        if ((`$changed` and 0x51) == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -408183680,
                    `$changed`,
                    -1,
                    "com.pelvania.mobile.records.WorldFeedScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WorldFeedScreen.kt:430)",
                )
            }
            TimelineFeedbackCard(
                title = if (personalMode) "暂时还没接到新的个人动态" else "暂时还没接到新的共同动态",
                description = viewModel.errorMessage.orEmpty(),
                actionLabel = "重试",
                onAction = WorldFeedRefreshCallback(viewModel),
                onDismiss = WorldFeedDismissErrorCallback(viewModel),
                `$composer` = `$composer`,
                `$changed` = 384,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
