/*
 * Accepts any SwipeBackSceneTransition and ignores it; invoke has no effect and returns Unit.
 */
package com.pelvania.mobile.swipeback

internal object SceneTransitionNoOpHandler : (SwipeBackSceneTransition) -> Unit {
    override fun invoke(transition: SwipeBackSceneTransition) {
    }
}
