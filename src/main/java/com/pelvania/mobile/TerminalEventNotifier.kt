/*
 * Passes a terminal event string straight to the runtime callbacks, wrapped as a one-argument
 * function value.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

internal class TerminalEventNotifier(private val callbacks: NativeCallRuntimeCallbacks) : (String) -> Unit {
  override fun invoke(event: String) { callbacks.notifyTerminalEvent(event) }
}
