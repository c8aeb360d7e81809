/*
 * Each finished transition goes to the State's present callback value, read at call time rather
 * than captured once at construction.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

internal class SceneTransitionFinishedHandlerSecondary(
    private val onSceneTransitionFinishedState: State<(SwipeBackSceneTransition) -> Unit>,
) : (SwipeBackSceneTransition) -> Unit {
    override fun invoke(transition: SwipeBackSceneTransition) {
        onSceneTransitionFinishedState.value(transition)
    }
}
