/*
 * Builds a callback that reports the previous compose view to the container, slot generation
 * first, then scene key.
 */
package com.pelvania.mobile.swipeback

internal fun SwipeBackComposeContainerAttachParentComposition12(
    container: SwipeBackComposeContainer,
    compositionGeneration: Long,
    sceneKey: Any,
): () -> Unit = {
    container.onSceneSlotComposed(container.previousComposeView, compositionGeneration)
    container.onSceneContentComposed(container.previousComposeView, sceneKey)
}
