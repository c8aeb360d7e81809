package com.pelvania.mobile

internal class LogoutNativeAuthSession(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.logoutNativeAuthSession()
    }
}
