/*
 * Returns whatever key the State's current mapping lambda produces for the scene key, with no
 * caching here.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

internal class RetainedSceneSlotKeyMapperSecondary(
    private val retainedSceneSlotKeyState: State<(Any) -> Any>,
) : (Any) -> Any {
    override fun invoke(sceneKey: Any): Any {
        return retainedSceneSlotKeyState.value(sceneKey)
    }
}
