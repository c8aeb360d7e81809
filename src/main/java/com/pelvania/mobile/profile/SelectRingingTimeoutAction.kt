/*
 * Reports a chosen ringing timeout by passing the stored timeoutSec to the change callback when
 * invoked.
 */
package com.pelvania.mobile.profile

internal class SelectRingingTimeoutAction(
    private val onCallRingingTimeoutSecChanged: (Int) -> Unit,
    private val timeoutSec: Int,
) : () -> Unit {
    override fun invoke() {
        onCallRingingTimeoutSecChanged(timeoutSec)
    }
}
