/*
 * Hands each realtime socket event to the realtime controller as a suspend function value,
 * together with the session snapshot the caller supplies.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.call.NativeCallRealtimeController
import com.pelvania.mobile.call.NativeCallRealtimeEvent

internal class SignalingEventHandler(
  private val controller: NativeCallRealtimeController,
) : suspend (NativeCallRealtimeEvent, NativeAuthSessionSnapshot) -> Unit {
  override suspend fun invoke(event: NativeCallRealtimeEvent, snapshot: NativeAuthSessionSnapshot) {
    controller.handleRealtimeSocketEvent(event, snapshot)
  }
}
