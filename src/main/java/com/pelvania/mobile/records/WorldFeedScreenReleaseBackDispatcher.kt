/*
 * Cleans up back handling when the screen's disposable effect ends.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.app.MobileShellBackDispatcher

internal class WorldFeedScreenReleaseBackDispatcher(
  private val dispatcher: MobileShellBackDispatcher?,
  private val owner: Any,
  private val onBackGestureAvailabilityChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
  /**
   * Unregisters only when a dispatcher exists, but always reports the back gesture as unavailable,
   * even when the dispatcher is null.
   */
  override fun dispose() {
    dispatcher?.unregister(owner)
    onBackGestureAvailabilityChanged(false)
  }
}
