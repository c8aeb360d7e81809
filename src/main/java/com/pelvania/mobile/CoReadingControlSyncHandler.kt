/*
 * Wraps a handoff of each co-reading control sync event to the runtime callbacks as a suspend
 * function value.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallRuntimeCallbacks
import com.pelvania.mobile.call.NativeCoReadingControlSyncEvent

internal class CoReadingControlSyncHandler(
  private val callbacks: NativeCallRuntimeCallbacks,
) : suspend (NativeCoReadingControlSyncEvent) -> Unit {
  override suspend fun invoke(event: NativeCoReadingControlSyncEvent) {
    callbacks.notifyCoReadingControlSynced(event)
  }
}
