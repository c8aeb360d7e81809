/*
 * Adapts a Compose state holding the scene-transition commit callback into a plain one-argument
 * function.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

private class MobileAppShellCommitSceneTransition(
    private val latestCommitSceneTransition: State<(SwipeBackSceneTransition) -> Unit>,
) : Function1<SwipeBackSceneTransition, Unit> {
    override fun invoke(consumedTransition: SwipeBackSceneTransition) {
        // Reads the state on each call, so the newest callback receives the transition.
        latestCommitSceneTransition.value.invoke(consumedTransition)
    }
}
