/*
 * Forwards a session invalidation, with its optional reason, to the runtime callbacks, and passes
 * a null reason on unchanged.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

internal class SessionInvalidatedNotifier(
  private val callbacks: NativeCallRuntimeCallbacks,
) : (String?) -> Unit {
  override fun invoke(reason: String?) {
    callbacks.notifySessionInvalidated(reason)
  }
}
