/*
 * Reports a ringing timeout picked from the secondary options by passing the stored timeoutSec to
 * the change callback.
 */
package com.pelvania.mobile.profile

internal class SelectRingingTimeoutFromSecondaryAction(
    private val onCallRingingTimeoutSecChanged: (Int) -> Unit,
    private val timeoutSec: Int,
) : () -> Unit {
    override fun invoke() {
        onCallRingingTimeoutSecChanged(timeoutSec)
    }
}
