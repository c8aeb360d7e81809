/*
 * Binds the API client to ackNativeCallRealtimeEvents, so callers can acknowledge realtime call
 * events through a four-argument suspend function value.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.call.NativeCallRealtimeAck
import com.pelvania.mobile.call.ackNativeCallRealtimeEvents

internal class AckRealtimeEventsStep(
  private val client: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot, String, String, List<String>) -> NativeCallRealtimeAck {
  /**
   * Passes the session, call id, claim token and acknowledged sequence ids through unchanged and
   * in the same order.
   */
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    callId: String,
    claimToken: String,
    ackedSequenceIds: List<String>,
  ): NativeCallRealtimeAck = ackNativeCallRealtimeEvents(client, snapshot, callId, claimToken, ackedSequenceIds)
}
