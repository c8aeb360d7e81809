/*
 * Detaches a lifecycle observer from its owner when the enclosing Compose disposable effect leaves
 * composition.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class WorldFeedActivityEffectsObserverRemoval(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Uses the same owner and observer instances that were registered, so removal matches that
   * registration.
   */
  override fun dispose() {
    owner.lifecycle.removeObserver(observer)
  }
}
