package com.pelvania.mobile

import com.pelvania.mobile.call.RtcClientBridge

/** Leaves the current RTC room. */
internal class RtcRoomLeaver(private val bridge: RtcClientBridge) : suspend () -> Unit {
  override suspend fun invoke() {
    // Suspending, so it must be called from a coroutine or suspend function.
    bridge.leave()
  }
}
