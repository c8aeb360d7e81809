/*
 * Effect result whose disposal clears the home hero animation cache.
 */
package com.pelvania.mobile.home

import androidx.compose.runtime.DisposableEffectResult

internal class HeroAnimationCacheDisposable : DisposableEffectResult {
    override fun dispose() {
        clearHomeHeroAnimationCache()
    }
}
