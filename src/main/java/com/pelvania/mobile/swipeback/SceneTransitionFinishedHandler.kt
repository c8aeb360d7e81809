/*
 * Reports a finished SwipeBackSceneTransition to the callback currently in the State, so replacing
 * that callback needs no new handler.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

internal class SceneTransitionFinishedHandler(
    private val onSceneTransitionFinishedState: State<(SwipeBackSceneTransition) -> Unit>,
) : (SwipeBackSceneTransition) -> Unit {
    override fun invoke(transition: SwipeBackSceneTransition) {
        onSceneTransitionFinishedState.value(transition)
    }
}
