package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item that shows the loading placeholder for the current mode.
 */
internal class WorldFeedLoadingItem(private val personalMode: Boolean) : Function3<LazyItemScope, Composer, Int, Unit> {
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
                    -169317247,
                    `$changed`,
                    -1,
                    "com.pelvania.mobile.records.WorldFeedScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WorldFeedScreen.kt:442)",
                )
            }
            TimelineLoadingState(
                personalMode = personalMode,
                `$composer` = `$composer`,
                `$changed` = 0,
                `$default` = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
