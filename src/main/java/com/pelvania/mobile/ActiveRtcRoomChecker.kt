package com.pelvania.mobile

import com.pelvania.mobile.call.RtcClientBridge

/** Reports whether the bridge has an active room. */
internal class ActiveRtcRoomChecker(private val bridge: RtcClientBridge) : () -> Boolean {
  override fun invoke(): Boolean {
    // Lets callers check for a room without handling the Room itself.
    return bridge.hasActiveRoom()
  }
}
