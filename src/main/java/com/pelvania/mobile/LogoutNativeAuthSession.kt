package com.pelvania.mobile

private class LogoutNativeAuthSession(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.logoutNativeAuthSession()
    }
}
