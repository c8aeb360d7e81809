/*
 * Effect result whose disposal detaches the hero native layer by setting the holder's host to
 * null.
 */
package com.pelvania.mobile.home

import androidx.compose.runtime.DisposableEffectResult

internal class HeroNativeLayerDisposable(
    private val nativeLayerHolder: PelvaniaHeroNativeLayerHolder,
) : DisposableEffectResult {
    override fun dispose() {
        nativeLayerHolder.host = null
    }
}
