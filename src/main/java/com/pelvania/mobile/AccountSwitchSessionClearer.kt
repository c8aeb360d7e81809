/*
 * Wraps the activity as a no-argument callback that clears the native auth session on account
 * switch, with publishMirror off.
 */
package com.pelvania.mobile

internal class AccountSwitchSessionClearer(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.clearNativeAuthSession(
            reason = "account_switch",
            publishMirror = false,
        )
    }
}
