/*
 * Tears down the hero host when its Compose effect is disposed. It unbinds the scene from the
 * runtime, clears the scene's bitmaps and fallback, releases the base assets, and finally disposes
 * the runtime.
 */
package com.pelvania.mobile.home.hero

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class HeroHostDisposable(
    private val runtime: HeroHostRuntime,
    private val baseAssetsOwner: HeroAssetsOwner,
    private val scene: MutableState<HeroSceneView?>,
) : DisposableEffectResult {
    override fun dispose() {
        runtime.bindScene(view = null)
        scene.value?.bindAssets(
            shellBitmap = null,
            idleFaceBitmap = null,
            classicAtlasBitmap = null,
        )
        scene.value?.setFallbackVisible(false)
        baseAssetsOwner.release()
        runtime.dispose()
    }
}
