/*
 * Watches scene keys and marks the warm-scene target as ready once its scene reports in. Keys that
 * are not MobileShellSceneKey are ignored. A surface is written to warmSceneReadySurface only when
 * it equals the warm target and differs from the displayed surface. The warm source must also
 * equal the displayed surface, and no swipe-back transition may be pending.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

internal class WarmSceneKeyObserver(
    private val displaySurface: MobileAppShellSurface,
    private val warmSceneTargetSurface: MutableState<MobileAppShellSurface?>,
    private val warmSceneSourceSurface: MutableState<MobileAppShellSurface?>,
    private val pendingSceneTransition: MutableState<SwipeBackSceneTransition?>,
    private val warmSceneReadySurface: MutableState<MobileAppShellSurface?>,
) : (Any) -> Unit {
    override fun invoke(sceneKey: Any) {
        val surface = sceneKey
            .let { it as? MobileShellSceneKey }
            ?.surface
            ?: return
        if (surface != warmSceneTargetSurface.value) return
        if (surface == displaySurface) return
        if (warmSceneSourceSurface.value != displaySurface) return
        if (pendingSceneTransition.value != null) return
        warmSceneReadySurface.value = surface
    }
}
