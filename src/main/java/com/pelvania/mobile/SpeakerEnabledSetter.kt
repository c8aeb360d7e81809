/*
 * Sends the speaker flag to the bridge and returns its Boolean, unlike the camera and microphone
 * setters.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.RtcClientBridge

/** Implements speaker control. */
internal class SpeakerEnabledSetter(private val bridge: RtcClientBridge) : suspend (Boolean) -> Boolean {
  override suspend fun invoke(enabled: Boolean): Boolean {
    return bridge.setSpeakerEnabled(enabled)
  }
}
