/*
 * Translates SwipeBackLayout callbacks into container calls and into callbacks read fresh from
 * Compose State on each event. A drag start opens a physical back transaction with the ID returned
 * by the started callback, flags the gesture active, then prepares the previous scene.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

class SwipeBackListener(
    private val container: SwipeBackComposeContainer,
    private val onPhysicalBackTransactionStartedState: State<() -> Long>,
    private val onSwipeBackGestureActiveChangedState: State<(Boolean) -> Unit>,
    private val onBackState: State<() -> Boolean>,
) : SwipeBackLayout.Listener {
    override fun onBackDragStarted() {
        container.beginPhysicalBackTransaction(onPhysicalBackTransactionStartedState.value())
        onSwipeBackGestureActiveChangedState.value(true)
        container.preparePreviousSceneForSwipe()
    }

    /**
     * Dragging again re-flags activity and re-prepares the scene; a drag end goes to the
     * container's cancel-settled handling.
     */
    override fun onDragStateChanged(dragging: Boolean) {
        if (dragging) {
            onSwipeBackGestureActiveChangedState.value(true)
            container.preparePreviousSceneForSwipe()
        } else {
            container.handleExternalBackProgressCancelSettled()
        }
    }

    /**
     * The back callback's result picks the path: true marks completion before navigation, false
     * restores the swipe after a rejected completion.
     */
    override fun onSwipeCompleted() {
        onSwipeBackGestureActiveChangedState.value(true)
        if (onBackState.value()) {
            container.markSwipeBackCompletedBeforeNavigation()
        } else {
            container.restoreSwipeBackAfterRejectedCompletion()
        }
    }

    /**
     * Recovery is notified before the gesture release is attempted.
     */
    override fun onSwipeCancelled() {
        container.notifyPhysicalSceneRecovery()
        container.releaseSwipeBackGestureIfStable()
    }
}
