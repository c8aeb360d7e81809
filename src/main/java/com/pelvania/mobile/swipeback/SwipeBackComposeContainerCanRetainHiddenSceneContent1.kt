package com.pelvania.mobile.swipeback

// Accepts every scene key.
internal object SwipeBackComposeContainerCanRetainHiddenSceneContent1 : (Any?) -> Boolean {
    /**
     * Null keys are accepted too, so no scene is ever refused.
     */
    override fun invoke(sceneKey: Any?): Boolean = true
}
