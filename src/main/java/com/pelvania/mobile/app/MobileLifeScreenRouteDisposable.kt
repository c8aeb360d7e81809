/*
 * Disposable effect result that disposes the given life screen route projection when the effect is
 * disposed.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.DisposableEffectResult

internal class MobileLifeScreenRouteDisposable(
  private val lifeScreenRouteProjection: MobileLifeScreenRouteProjection,
) : DisposableEffectResult {
  override fun dispose() {
    lifeScreenRouteProjection.dispose()
  }
}
