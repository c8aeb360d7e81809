/*
 * Bridges SwipeBackLayout drag events to the host container, reading each callback from its State
 * at event time. The transaction is begun before the gesture is flagged active and before the
 * previous scene is prepared.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

class SwipeBackListenerSecondary(
    private val host: SwipeBackComposeContainer,
    private val onPhysicalBackTransactionStartedState: State<() -> Long>,
    private val onSwipeBackGestureActiveChangedState: State<(Boolean) -> Unit>,
    private val onBackState: State<() -> Boolean>,
) : SwipeBackLayout.Listener {
    override fun onBackDragStarted() {
        host.beginPhysicalBackTransaction(onPhysicalBackTransactionStartedState.value())
        onSwipeBackGestureActiveChangedState.value(true)
        host.preparePreviousSceneForSwipe()
    }

    /**
     * Only a false drag state routes to cancel-settled handling; true repeats the active flag and
     * scene preparation.
     */
    override fun onDragStateChanged(dragging: Boolean) {
        if (dragging) {
            onSwipeBackGestureActiveChangedState.value(true)
            host.preparePreviousSceneForSwipe()
        } else {
            host.handleExternalBackProgressCancelSettled()
        }
    }

    /**
     * Activity is flagged true before onBack runs, whichever way its result later decides
     * completion or restoration.
     */
    override fun onSwipeCompleted() {
        onSwipeBackGestureActiveChangedState.value(true)
        if (onBackState.value()) {
            host.markSwipeBackCompletedBeforeNavigation()
        } else {
            host.restoreSwipeBackAfterRejectedCompletion()
        }
    }

    /**
     * Scene recovery is reported first, then the host is asked to release the gesture.
     */
    override fun onSwipeCancelled() {
        host.notifyPhysicalSceneRecovery()
        host.releaseSwipeBackGestureIfStable()
    }
}
