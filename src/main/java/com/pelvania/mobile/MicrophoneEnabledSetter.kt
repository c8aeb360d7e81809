/*
 * Passes the microphone flag straight to the bridge inside a suspend function, returning nothing.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.RtcClientBridge

/** Implements microphone control. */
internal class MicrophoneEnabledSetter(private val bridge: RtcClientBridge) : suspend (Boolean) -> Unit {
  override suspend fun invoke(enabled: Boolean) {
    bridge.setMicrophoneEnabled(enabled)
  }
}
