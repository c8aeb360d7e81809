/*
 * Disposes the media picker launcher, if one exists, when the enclosing disposable effect ends.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.media.MediaPickerLauncher

internal class WorldFeedScreenReleaseLauncher(
  private val launcher: MediaPickerLauncher?,
) : DisposableEffectResult {
  /**
   * A null launcher makes disposal a no-op.
   */
  override fun dispose() {
    launcher?.dispose()
  }
}
