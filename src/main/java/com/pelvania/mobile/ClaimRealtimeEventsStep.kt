/*
 * Binds the API client so callers can claim a batch of realtime call events through a
 * five-argument suspend function value.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.call.NativeCallRealtimeClaim
import com.pelvania.mobile.call.claimNativeCallRealtimeEvents

// 以持有的 client 直接调用顶层 suspend 函数 `claimNativeCallRealtimeEvents(client, ...)`。
internal class ClaimRealtimeEventsStep(
  private val client: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot, String, List<String>, Int, Int) -> NativeCallRealtimeClaim {
  /**
   * Forwards the session, call id, previously claimed sequence ids, batch size and lease length in
   * milliseconds unchanged and in the same order.
   */
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    callId: String,
    lastClaimedSequenceIds: List<String>,
    batchSize: Int,
    leaseMs: Int,
  ): NativeCallRealtimeClaim = claimNativeCallRealtimeEvents(client, snapshot, callId, lastClaimedSequenceIds, batchSize, leaseMs)
}
