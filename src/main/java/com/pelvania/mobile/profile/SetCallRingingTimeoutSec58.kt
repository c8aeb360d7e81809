/*
 * Forwards each Int it receives unchanged to the view model's setCallRingingTimeoutSec.
 */
package com.pelvania.mobile.profile

private class SetCallRingingTimeoutSec58(
    private val receiver: ProfileSettingsViewModel
) : (Int) -> Unit {
    override fun invoke(timeoutSec: Int) {
        receiver.setCallRingingTimeoutSec(timeoutSec)
    }
}
