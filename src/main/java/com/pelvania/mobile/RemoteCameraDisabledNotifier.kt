package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

/** Reports that the remote camera was disabled. */
internal class RemoteCameraDisabledNotifier(private val callbacks: NativeCallRuntimeCallbacks) :
    () -> Unit {
  override fun invoke() {
    // Wraps the callback as a plain () -> Unit for no-argument camera hooks.
    callbacks.notifyRemoteCameraDisabled()
  }
}
