/*
 * Releases the voice playback controller when the enclosing Compose disposable effect is disposed.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.chat.ChatVoicePlaybackController

internal class WorldFeedActivityEffectsVoiceRelease(
  private val controller: ChatVoicePlaybackController,
) : DisposableEffectResult {
  /**
   * After release the controller should not be reused by this effect.
   */
  override fun dispose() {
    controller.release()
  }
}
