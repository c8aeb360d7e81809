package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

/** Reports unexpected disconnects to the runtime callbacks. */
internal class UnexpectedDisconnectNotifier(private val callbacks: NativeCallRuntimeCallbacks) :
    () -> Unit {
  override fun invoke() {
    // Wraps the callback as a plain () -> Unit for no-argument disconnect hooks.
    callbacks.notifyUnexpectedDisconnect()
  }
}
