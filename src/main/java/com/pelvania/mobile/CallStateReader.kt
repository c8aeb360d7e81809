/*
 * Turns the call state store's read into a no-argument function, and its result may be null.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.CallStateStore
import com.pelvania.mobile.call.NativeCallState

internal class CallStateReader(private val receiver: CallStateStore) : () -> NativeCallState? {
  override fun invoke(): NativeCallState? = receiver.read()
}
