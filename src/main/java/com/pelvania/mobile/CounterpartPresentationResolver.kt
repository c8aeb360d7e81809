/*
 * Asks the runtime callbacks for the call counterpart's presentation on each invocation, and
 * passes a null result through as it is.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallCounterpartPresentation
import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

internal class CounterpartPresentationResolver(
  private val callbacks: NativeCallRuntimeCallbacks,
) : () -> NativeCallCounterpartPresentation? {
  override fun invoke(): NativeCallCounterpartPresentation? = callbacks.resolveCounterpartPresentation()
}
