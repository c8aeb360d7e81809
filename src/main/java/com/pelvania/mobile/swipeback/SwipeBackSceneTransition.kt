/*
 * Pairs a transition mode with its timings; enter and exit durations default to durationMs unless
 * given separately.
 */
package com.pelvania.mobile.swipeback

import com.pelvania.mobile.app.nextMobileNavigationTransactionId

data class SwipeBackSceneTransition(
    val mode: SwipeBackSceneTransitionMode,
    val durationMs: Long,
    val enterDurationMs: Long = durationMs,
    val exitDurationMs: Long = durationMs,
    val transactionId: Long = nextMobileNavigationTransactionId(),
) {
    init {
        // Any id at or below zero fails construction with IllegalArgumentException, whether passed
        // in or produced by the default.
        require(transactionId > 0L) { "Scene transition transaction id must be positive." }
    }
}
