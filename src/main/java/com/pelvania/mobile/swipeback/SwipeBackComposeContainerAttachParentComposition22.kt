/*
 * Builds a callback that reports the current compose view to the container, slot generation first,
 * then scene key.
 */
package com.pelvania.mobile.swipeback

internal fun SwipeBackComposeContainerAttachParentComposition22(
    container: SwipeBackComposeContainer,
    compositionGeneration: Long,
    sceneKey: Any,
): () -> Unit = {
    container.onSceneSlotComposed(container.currentComposeView, compositionGeneration)
    container.onSceneContentComposed(container.currentComposeView, sceneKey)
}
