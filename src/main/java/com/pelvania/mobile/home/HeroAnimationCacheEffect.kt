/*
 * Stateless effect factory that ignores its scope and returns a new cache-clearing disposable, so
 * leaving composition clears the hero animation cache.
 */
package com.pelvania.mobile.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal data object HeroAnimationCacheEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult = HeroAnimationCacheDisposable()
}
