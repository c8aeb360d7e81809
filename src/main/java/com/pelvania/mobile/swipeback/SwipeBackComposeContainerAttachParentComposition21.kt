/*
 * Wraps scene content in a key group on the scene key and passes along the container's current
 * view content revision.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

internal fun SwipeBackComposeContainerAttachParentComposition21(
    sceneKey: Any,
    content: @Composable () -> Unit,
    container: SwipeBackComposeContainer,
): @Composable () -> Unit = {
    key(sceneKey) {
        SceneSlotContent(
            content = content,
            contentRevision = container.currentViewContentRevision,
        )
    }
}
