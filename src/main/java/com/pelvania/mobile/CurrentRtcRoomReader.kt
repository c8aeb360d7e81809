package com.pelvania.mobile

import com.pelvania.mobile.call.RtcClientBridge
import io.livekit.android.room.Room

/** Exposes the currently active RTC room. */
internal class CurrentRtcRoomReader(private val bridge: RtcClientBridge) : () -> Room? {
  override fun invoke(): Room? {
    // May return null, as Room? allows; callers must check before use.
    return bridge.currentRoom()
  }
}
