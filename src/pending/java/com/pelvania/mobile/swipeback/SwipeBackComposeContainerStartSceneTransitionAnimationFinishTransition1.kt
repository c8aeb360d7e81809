/*
 * Builds the end-of-animation callback for a scene transition. When its three guards hold, it
 * clears the running state, swaps the top and bottom views, settles the idle scene and then
 * notifies listeners.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView

// Completes the transition only if it is still the running one for this scene.
internal fun SwipeBackComposeContainerStartSceneTransitionAnimationFinishTransition1(
    generation: Long,
    container: SwipeBackComposeContainer,
    sceneKey: Any?,
    incomingView: ComposeView,
    outgoingView: ComposeView,
    backgroundColorArgb: Int,
    previousContentAvailable: Boolean,
    currentContent: @Composable () -> Unit,
    currentContentRevision: Long,
    transition: SwipeBackSceneTransition,
    callbackGeneration: Long,
): () -> Unit = {
    if (
        generation == container.sceneTransitionGeneration &&
        container.sceneTransitionRunning &&
        container.runningSceneKey == sceneKey
    ) {
        // Dropping the running flag first makes a repeat call with the same generation fail the
        // guard and do nothing.
        container.sceneTransitionRunning = false
        container.runningSceneKey = null
        container.cancelPendingSceneTransitionWatchdog()
        container.clearRunningSceneSource()
        container.skipNextStableSceneRefresh = true
        container.clearSceneTransitionTouchBlockers()
        // The incoming view becomes top and the outgoing view bottom before the roles are synced,
        // so syncSwipeBackViewRoles sees the new order.
        container.topComposeView = incomingView
        container.bottomComposeView = outgoingView
        container.syncSwipeBackViewRoles()
        container.currentSceneKey = sceneKey
        // The idle scene is applied before the finish notification, so listeners see the settled
        // scene, and view unbinding is allowed at this point.
        container.applyIdleScene(
            sceneKey = sceneKey,
            backgroundColorArgb = backgroundColorArgb,
            previousContentAvailable = previousContentAvailable,
            currentContent = currentContent,
            currentContentRevision = currentContentRevision,
            rebindSamePostAnrContentKey = shouldRebindVisibleSceneAfterTransitionFinish(),
            allowViewUnbind = true,
        )
        container.notifySceneTransitionFinished(
            transition = transition,
            currentSceneKey = sceneKey,
            callbackGeneration = callbackGeneration,
        )
    }
}
