/*
 * Forwards each Boolean it receives unchanged to the view model's setChatMessagesEnabled.
 */
package com.pelvania.mobile.profile

private class SetChatMessagesEnabled56(
    private val receiver: ProfileSettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setChatMessagesEnabled(enabled)
    }
}
