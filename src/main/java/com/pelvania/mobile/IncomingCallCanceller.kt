/*
 * Exposes cancelling the incoming-call notification as a no-argument function value.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.IncomingCallNotifier

internal class IncomingCallCanceller(private val notifier: IncomingCallNotifier) : () -> Unit {
  override fun invoke() { notifier.cancelIncoming() }
}
