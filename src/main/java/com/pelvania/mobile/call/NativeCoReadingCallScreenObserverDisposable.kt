/*
 * Serves as the cleanup for a disposable effect: when the effect leaves composition or restarts,
 * it removes the observer from the owner's lifecycle so events stop reaching it.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class NativeCoReadingCallScreenObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
