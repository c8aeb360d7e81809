/*
 * Builds the composable body of a retained scene slot. It provides the slot's active flag to its
 * content, keys that content by scene key, and reports the slot view as composed.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.swipeback.SwipeBackComposeContainer.RetainedSceneSlot

internal fun SwipeBackComposeContainerInstallRetainedSceneSlotContent1(
    slot: RetainedSceneSlot,
    container: SwipeBackComposeContainer,
): @Composable () -> Unit = {
    val content = slot.content
    val sceneKey = slot.sceneKey
    val compositionGeneration = slot.compositionGeneration
    CompositionLocalProvider(
        LocalMobileSurfaceActive provides slot.activeState.value,
    ) {
        key(sceneKey) {
            SceneSlotContent(
                content = content,
                contentRevision = slot.contentRevision,
            )
        }
    }
    if (content != null) {
        // SideEffect runs only after this composition is applied, so the container hears of
        // committed content only, and a slot with null content reports nothing.
        SideEffect {
            container.onSceneSlotComposed(slot.view, compositionGeneration)
            container.onSceneContentComposed(slot.view, sceneKey)
        }
    }
}
