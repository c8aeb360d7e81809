package com.pelvania.mobile.home.hero

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class HeroHostDisposable(
    private val runtime: HeroHostRuntime,
    private val baseAssetsOwner: HeroAssetsOwner,
    private val scene: MutableState<HeroSceneView?>,
) : DisposableEffectResult {
    /**
     * Order matters. The scene is unbound and the view's assets are cleared before the base assets
     * are released, and the runtime is disposed last.
     */
    override fun dispose() {
        runtime.bindScene(scene = null)
        scene.value?.bindAssets(
            base = null,
            effect = null,
            behavior = null,
        )
        scene.value?.setFallbackVisible(false)
        baseAssetsOwner.release()
        runtime.dispose()
    }
}
