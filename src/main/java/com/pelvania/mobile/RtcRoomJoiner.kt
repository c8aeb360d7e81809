/*
 * Forwards a join request to the bridge from a suspend function and returns the bridge's
 * NativeRtcJoinResult unchanged; no checks or retries happen here.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeRtcJoinRequest
import com.pelvania.mobile.call.NativeRtcJoinResult
import com.pelvania.mobile.call.RtcClientBridge

/** Joins an RTC room through the bridge. */
internal class RtcRoomJoiner(private val bridge: RtcClientBridge) :
    suspend (NativeRtcJoinRequest) -> NativeRtcJoinResult {
  override suspend fun invoke(request: NativeRtcJoinRequest): NativeRtcJoinResult {
    return bridge.join(request)
  }
}
