/*
 * Supplies a disposable-effect result whose dispose does nothing, for effects without cleanup.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult

internal class WorldFeedActivityEffectsEmptyDispose : DisposableEffectResult {
  override fun dispose() = Unit
}
