/*
 * Forwards each Boolean it receives unchanged to the view model's setNotificationsEnabled setter.
 */
package com.pelvania.mobile.profile

private class SetNotificationsEnabled55(
    private val receiver: ProfileSettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setNotificationsEnabled(enabled)
    }
}
