package com.pelvania.mobile.swipeback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

// Content is keyed by scene identity so each scene gets its own movable group.
internal fun SwipeBackComposeContainerAttachParentComposition11(
    sceneKey: Any,
    content: @Composable () -> Unit,
    container: SwipeBackComposeContainer,
): @Composable () -> Unit = {
    key(sceneKey) {
        // The revision is read from the container on each composition, not captured when this
        // lambda is built.
        SceneSlotContent(
            content = content,
            contentRevision = container.previousViewContentRevision,
        )
    }
}
