/*
 * Exposes the bridge's camera switch as an argument-free suspend function that returns nothing.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.RtcClientBridge

/** Implements camera switching. */
internal class CameraSwitcher(private val bridge: RtcClientBridge) : suspend () -> Unit {
  override suspend fun invoke() {
    bridge.switchCamera()
  }
}
