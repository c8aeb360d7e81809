/*
 * Passes the camera flag straight to the bridge inside a suspend function, returning nothing.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.RtcClientBridge

/** Implements camera control. */
internal class CameraEnabledSetter(private val bridge: RtcClientBridge) : suspend (Boolean) -> Unit {
  override suspend fun invoke(enabled: Boolean) {
    bridge.setCameraEnabled(enabled)
  }
}
