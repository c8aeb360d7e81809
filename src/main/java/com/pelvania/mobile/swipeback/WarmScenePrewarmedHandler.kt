/*
 * Notifies the State's current callback that the scene with the given key was prewarmed, reading
 * it per call.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

internal class WarmScenePrewarmedHandler(
    private val onWarmScenePrewarmedState: State<(Any) -> Unit>,
) : (Any) -> Unit {
    override fun invoke(sceneKey: Any) {
        onWarmScenePrewarmedState.value(sceneKey)
    }
}
