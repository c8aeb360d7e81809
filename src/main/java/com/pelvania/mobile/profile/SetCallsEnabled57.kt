/*
 * Forwards each Boolean it receives unchanged to the view model's setCallsEnabled.
 */
package com.pelvania.mobile.profile

private class SetCallsEnabled57(
    private val receiver: ProfileSettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setCallsEnabled(enabled)
    }
}
