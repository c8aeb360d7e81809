package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallRuntimeCallbacks
import com.pelvania.mobile.call.NativeCallState

/** Forwards call state changes to the runtime callbacks. */
internal class CallStateChangeNotifier(private val callbacks: NativeCallRuntimeCallbacks) :
    (NativeCallState) -> Unit {
  override fun invoke(state: NativeCallState) {
    // Forwards every state unfiltered, so repeated states reach the callbacks each time.
    callbacks.notifyStateChanged(state)
  }
}
